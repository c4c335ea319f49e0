/*
 * Generic list adapter base: it holds the context and the backing list and answers count and item
 * lookups from that list. In getView it reuses a recycled row or inflates getLayout(), then passes
 * the row to the subclass's bindView.
 */
package com.dorrebex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base adapter class for any adapter.
 */
public abstract class ItemAdapter<S> extends BaseAdapter {

    private Context context;
    private List<S> items;

    public ItemAdapter(Context context, List<S> items) {
        this.context = context;
        this.items = items;
    }

    protected abstract int getLayout();

    /**
     * May receive a fresh or a recycled row, so an implementation must set every field it touches
     * on each call, not only those that differ from the layout.
     */
    protected abstract void bindView(View view, int position);

    /**
     * Replaces the list reference only; the view refreshes once notifyDataSetChanged is called.
     */
    public void setItems(List<S> items) {
        this.items = items;
    }

    public Context getContext() {
        return context;
    }

    public List<S> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Default id is the position; subclasses may override it.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflate a new view if required.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(getLayout(), null);
        }
        // Allow the content of the view to be injected.
        bindView(view, position);
        // Return the view.
        return view;
    }
}
