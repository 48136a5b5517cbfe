/*
 * Stand-in for SlimAdapter (net.idik.lib.slimadapter), which no registry here serves: a
 * RecyclerView adapter that inflates the registered layout for each item and lets the registered
 * SlimInjector bind it. Only what this app calls.
 */
package net.idik.lib.slimadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;

public class SlimAdapter extends RecyclerView.Adapter<SlimAdapter.ViewInjector> {
    private int layoutRes;
    private SlimInjector<Object> injector;
    private List<?> data = new ArrayList<>();

    public static SlimAdapter create() {
        return new SlimAdapter();
    }

    @SuppressWarnings("unchecked")
    public <T> SlimAdapter register(int layoutRes, SlimInjector<T> injector) {
        // This stub keeps one layout and injector, so a later register replaces an earlier one;
        // SlimAdapter keeps one per data type.
        this.layoutRes = layoutRes;
        this.injector = (SlimInjector<Object>) injector;
        return this;
    }

    public SlimAdapter attachTo(RecyclerView recyclerView) {
        recyclerView.setAdapter(this);
        return this;
    }

    public SlimAdapter updateData(List<?> data) {
        this.data = data;
        notifyDataSetChanged();
        return this;
    }

    @Override
    public ViewInjector onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewInjector(LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewInjector holder, int position) {
        injector.onInject(data.get(position), holder);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public interface SlimInjector<T> {
        void onInject(T data, ViewInjector injector);
    }

    /** The holder of one item's view, handed to the injector to bind it. */
    public static class ViewInjector extends RecyclerView.ViewHolder {
        ViewInjector(View itemView) {
            super(itemView);
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V findViewById(int id) {
            return (V) itemView.findViewById(id);
        }

        public ViewInjector text(int id, CharSequence text) {
            TextView view = findViewById(id);
            view.setText(text);
            return this;
        }
    }
}
