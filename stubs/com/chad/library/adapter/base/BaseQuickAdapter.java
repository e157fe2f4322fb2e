/*
 * Stand-in for BaseRecyclerViewAdapterHelper's BaseQuickAdapter, written for this project: only the
 * members the app calls. Every row is inflated from one layout and bound by convert(); the holder
 * class comes from the subclass's type arguments (a plain BaseViewHolder when it gives none). The
 * load-more listener is asked for the next page when the last row is bound or a drag comes to rest
 * at the end of the list, once until loadMoreComplete() or loadMoreFail().
 */
package com.chad.library.adapter.base;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    private static final int LOAD_IDLE = 0;
    private static final int LOAD_RUNNING = 1;
    private static final int LOAD_FAILED = 2;

    private final int layoutResId;
    private List<T> data;

    private RequestLoadMoreListener loadMoreListener;
    private boolean loadMoreEnable;
    private int loadStatus = LOAD_IDLE;

    private boolean upFetchEnable;
    private boolean upFetching;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.data = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(K helper, T item);

    /**
     * Replaces the rows with the given list (kept, not copied) and ends any pending load-more.
     */
    public void setNewData(List<T> data) {
        this.data = data == null ? new ArrayList<T>() : data;
        loadStatus = LOAD_IDLE;
        notifyDataSetChanged();
    }

    /**
     * Setting a listener turns load-more on.
     */
    public void setOnLoadMoreListener(RequestLoadMoreListener listener) {
        this.loadMoreListener = listener;
        this.loadMoreEnable = true;
    }

    public void setEnableLoadMore(boolean enable) {
        this.loadMoreEnable = enable;
    }

    public void loadMoreComplete() {
        loadStatus = LOAD_IDLE;
    }

    /**
     * After a failure only a drag to the end of the list asks again.
     */
    public void loadMoreFail() {
        // The library instead shows a failure footer that asks again when it is tapped.
        loadStatus = LOAD_FAILED;
    }

    public void setUpFetchEnable(boolean enable) {
        // The up-fetch flags are only stored and nothing reads them; the library, with up-fetch
        // on, calls its up-fetch listener as rows near the top are bound.
        this.upFetchEnable = enable;
    }

    public void setUpFetching(boolean fetching) {
        this.upFetching = fetching;
    }

    /**
     * Attaches this adapter to the list and watches its scrolling for load-more.
     */
    public void bindToRecyclerView(RecyclerView recyclerView) {
        // Each call adds one more scroll listener; the library instead throws when an adapter is
        // bound a second time.
        if (recyclerView.getAdapter() != this) {
            recyclerView.setAdapter(this);
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                // A scroll that stops where the list can go no further asks for the next page.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && getItemCount() > 0
                        && !view.canScrollVertically(1) && !view.canScrollHorizontally(1)) {
                    requestLoadMore(true);
                }
            }
        });
    }

    /**
     * Once the list is laid out with the rows it holds, turns load-more off when all of them fit on
     * screen.
     */
    public void disableLoadMoreIfNotFullPage(final RecyclerView recyclerView) {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (recyclerView.isLayoutRequested()) {
                    // Rows came in after the last layout: judge the list after the next one.
                    final Runnable check = this;
                    final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            check.run();
                        }
                    });
                    return;
                }
                boolean fullPage = recyclerView.canScrollVertically(1) || recyclerView.canScrollVertically(-1)
                        || recyclerView.canScrollHorizontally(1) || recyclerView.canScrollHorizontally(-1);
                if (!fullPage) {
                    setEnableLoadMore(false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored and getItemCount counts data rows only, so there are none of the
        // header, footer, empty or load-more rows the library adds.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return createBaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        convert(holder, data.get(position));
        // Binding the last row means the list has reached its end.
        if (position == getItemCount() - 1) {
            requestLoadMore(false);
        }
    }

    /**
     * Asks the listener once; the call is posted so it may change the data outside the layout pass.
     */
    private void requestLoadMore(boolean byUser) {
        if (loadMoreListener == null || !loadMoreEnable || loadStatus == LOAD_RUNNING
                || (loadStatus == LOAD_FAILED && !byUser)) {
            return;
        }
        loadStatus = LOAD_RUNNING;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Load-more turned off meanwhile: nothing is asked and the next request may run.
                if (!loadMoreEnable || loadMoreListener == null) {
                    loadStatus = LOAD_IDLE;
                    return;
                }
                loadMoreListener.onLoadMoreRequested();
            }
        });
    }

    /**
     * Builds the holder class named by the subclass's type arguments, or a plain BaseViewHolder.
     */
    @SuppressWarnings("unchecked")
    private K createBaseViewHolder(View view) {
        Class<?> holderClass = findHolderClass();
        if (holderClass == null) {
            return (K) new BaseViewHolder(view);
        }
        try {
            if (holderClass.isMemberClass() && !Modifier.isStatic(holderClass.getModifiers())) {
                // An inner holder class takes its enclosing adapter as the first argument.
                Constructor<?> constructor = holderClass.getDeclaredConstructor(holderClass.getEnclosingClass(), View.class);
                constructor.setAccessible(true);
                return (K) constructor.newInstance(this, view);
            }
            Constructor<?> constructor = holderClass.getDeclaredConstructor(View.class);
            constructor.setAccessible(true);
            return (K) constructor.newInstance(view);
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + holderClass.getName(), e);
        }
    }

    private Class<?> findHolderClass() {
        Class<?> type = getClass();
        while (type != null && type != BaseQuickAdapter.class) {
            Type superType = type.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                for (Type argument : ((ParameterizedType) superType).getActualTypeArguments()) {
                    if (argument instanceof Class && BaseViewHolder.class.isAssignableFrom((Class<?>) argument)) {
                        return (Class<?>) argument;
                    }
                }
            }
            type = type.getSuperclass();
        }
        return null;
    }
}
