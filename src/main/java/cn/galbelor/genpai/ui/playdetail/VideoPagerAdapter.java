/*
 * Supplies the play-detail ViewPager with one HorizontalWrapperFragment per page, in one of two
 * modes fixed by the constructor used. In list mode each entry of videos becomes its own page
 * backed by a single-video source; in source mode one page wraps the whole PlayDetailSource.
 */
package cn.galbelor.genpai.ui.playdetail;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import cn.galbelor.genpai.background.netjson.UgcVideoInfo;
import cn.galbelor.genpai.ui.CachingFragmentPagerAdapter;
import cn.galbelor.genpai.ui.playdetail.source.PlayDetailSource;

import java.util.ArrayList;

/**
 * 播放页面数据的ViewPager数据源
 */
class VideoPagerAdapter extends CachingFragmentPagerAdapter {

    /**
     * Set only by the list constructor, while source is set only by the other one; each method
     * below branches on whether source is null.
     */
    private ArrayList<UgcVideoInfo> videos;
    private String from;

    private PlayDetailSource source = null;

    public VideoPagerAdapter(FragmentManager fm, ArrayList<UgcVideoInfo> videos, String from) {
        super(fm);
        this.videos = videos;
        this.from = from;
    }

    public VideoPagerAdapter(FragmentManager fm, PlayDetailSource source) {
        super(fm);
        this.source = source;
    }

    /**
     * Empties and refills the constructor's list in place, so whoever owns that list sees the new
     * contents too.
     */
    public void replaceVideos(ArrayList<UgcVideoInfo> videos) {
        this.videos.clear();
        this.videos.addAll(videos);
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        HorizontalWrapperFragment fragment = (HorizontalWrapperFragment) super.instantiateItem(container, position);
        // A page kept for its video may come back at another position.
        fragment.setWrapPosition(position);
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        // List mode: position 2 gets a source holding just videos[2], plus that video's id; source
        // mode passes id 0 for its lone page.
        if (source == null) {
            UgcVideoInfo video = videos.get(position);
            return HorizontalWrapperFragment.newInstance(PlayDetailSource.createSingle(video), position, video.id, from);
        } else {
            return HorizontalWrapperFragment.newInstance(source, position, 0, from);
        }
    }

    @Override
    public int getCount() {

        if (source == null) {
            return videos.size();
        } else {
            return 1;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells ViewPager that no existing page keeps its place, so every
        // notifyDataSetChanged re-creates the pages.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public long getItemId(int position) {
        // In list mode a page's id is its video's id, not its position.
        if (source == null) {
            return videos.get(position).id;
        } else {
            return super.getItemId(position);
        }
    }

}
