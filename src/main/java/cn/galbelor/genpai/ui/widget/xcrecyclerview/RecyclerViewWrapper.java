/*
 * Inflates a layout that holds a pull-to-refresh PtrFrameLayout around a RecyclerView into this
 * FrameLayout, then exposes both children. Header and refresh-handler calls are forwarded to the
 * PtrFrameLayout. Each constructor runs initViews, so both fields are set before any getter or
 * setter can be called.
 */
package cn.galbelor.genpai.ui.widget.xcrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import cn.galbelor.genpai.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

/**
 * group可以刷新recyclerview的控件封装
 */
public class RecyclerViewWrapper extends FrameLayout {

    private PtrFrameLayout ptrFrameLayout;
    private RecyclerView recyclerView;

    public RecyclerViewWrapper(Context context) {
        super(context);
        initViews();
    }

    public RecyclerViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public RecyclerViewWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews(){
        // Passing this as the root attaches the inflated views as children, which is why
        // findViewById on this finds them right after.
        LayoutInflater.from(getContext()).inflate(R.layout.view_custom_recyclerview,this);
        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.id_ptr_framelayout);
        // The casts rely on the layout ids having these types; a mismatch throws
        // ClassCastException while the view is being constructed.
        recyclerView = (RecyclerView) findViewById(R.id.id_stickynavlayout_innerscrollview);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }


    public PtrFrameLayout getPtrFrameLayout() {
        return ptrFrameLayout;
    }

    /**
     * The header belongs to the pull-to-refresh container, not to the RecyclerView.
     */
    public void setHeaderView(View header) {
        ptrFrameLayout.setHeaderView(header);
    }


    public void setPtrHandler(PtrHandler ptrHandler) {
        ptrFrameLayout.setPtrHandler(ptrHandler);
    }

}
