/*
 * Shows one media item as a full-screen preview. newInstance stores the item in the fragment's
 * arguments, and onViewCreated reads it back, measures the image with PhotoMetadataUtils and shows
 * one of two views from the inflated layout. GIFs go to a zoomable ImageViewTouch filled by the
 * shared SelectionSpec image engine at the measured width and height. Other images go to a
 * SubsamplingScaleImageView that loads the file itself.
 */
package com.zhihu.matisse.internal.ui;

import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.utils.PhotoMetadataUtils;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;

public class PreviewImageItemFragment extends Fragment {
    private static final String ARGS_ITEM = "args_item";

    /**
     * Stays null until onViewCreated runs, and also stays null if the arguments hold no item.
     */
    private Item item;

    /**
     * Keeping the item in the arguments bundle lets it come back when the system recreates the
     * fragment.
     */
    public static PreviewImageItemFragment newInstance(Item item) {
        PreviewImageItemFragment fragment = new PreviewImageItemFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_ITEM, item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_preview_image_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Item item = getArguments().getParcelable(ARGS_ITEM);
        this.item = item;
        // With no item, neither view is given content and both keep the visibility set in the
        // layout.
        if (null == item) {
            return;
        }

        final ImageViewTouch imageViewTouch = (ImageViewTouch) view.findViewById(R.id.image_view);
        imageViewTouch.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        final SubsamplingScaleImageView bigImageView = (SubsamplingScaleImageView) view.findViewById(R.id.image_view_big);

        // The measured size is read for every item but used only in the GIF branch.
        Point bitmapSize = PhotoMetadataUtils.getBitmapSize(item.getContentUri(), getActivity());
        if (item.isGif()) {
            imageViewTouch.setVisibility(View.VISIBLE);
            bigImageView.setVisibility(View.GONE);

            // Loads from item.path as a file Uri, not from the content Uri used for sizing, so
            // path must name a readable local file.
            SelectionSpec.getInstance().imageEngine.loadGifImage(getContext(), bitmapSize.x, bitmapSize.y,
                    imageViewTouch, Uri.fromFile(new File(item.path)));
        } else {
            imageViewTouch.setVisibility(View.GONE);
            bigImageView.setVisibility(View.VISIBLE);
            // The file's Uri is wrapped in an ImageSource; this view decodes the image itself
            // rather than through the shared image engine.
            bigImageView.setImage(ImageSource.uri(Uri.fromFile(new File(item.path))));
        }
    }
}
