// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by Maven Central): the members BU4G
// calls.
package com.chad.library.adapter.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Inflates one row layout per item, makes the row's holder of type K and binds it with convert.
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    private final int layoutResId;
    private List<T> data;
    OnItemChildClickListener onItemChildClickListener;

    public interface OnItemChildClickListener {
        void onItemChildClick(BaseQuickAdapter adapter, View view, int position);
    }

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.data = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(K helper, T item);

    public void setNewData(List<T> data) {
        this.data = data == null ? new ArrayList<T>() : data;
        notifyDataSetChanged();
    }

    /**
     * A position outside the data throws here, unlike the library's getItem, which returns null
     * for it.
     */
    public T getItem(int position) {
        return data.get(position);
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        onItemChildClickListener = listener;
    }

    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        K holder = createBaseViewHolder(view);
        holder.adapter = this;
        return holder;
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        convert(holder, data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Makes a holder of the K the subclass names, through its (View) constructor.
     */
    @SuppressWarnings("unchecked")
    protected K createBaseViewHolder(View view) {
        // When no superclass is a parameterized BaseQuickAdapter, or K has no public (View)
        // constructor, this stub fails, while the library falls back to a plain BaseViewHolder.
        Class<?> type = getClass();
        while (!(type.getGenericSuperclass() instanceof ParameterizedType)
                || ((ParameterizedType) type.getGenericSuperclass()).getRawType() != BaseQuickAdapter.class) {
            type = type.getSuperclass();
        }
        Type holderType = ((ParameterizedType) type.getGenericSuperclass()).getActualTypeArguments()[1];
        try {
            return (K) ((Class<?>) holderType).getConstructor(View.class).newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
