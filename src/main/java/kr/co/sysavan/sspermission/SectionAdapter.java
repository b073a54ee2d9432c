package kr.co.sysavan.sspermission;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its sections one after another. Each section takes a header row when it has a header
 * layout, then getTotalCount() rows. A view type is the section's index times two, plus one for
 * its rows (even for its header).
 */
public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<BasicSection> sections = new ArrayList<BasicSection>();

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View view) {
            super(view);
        }
    }

    public void addSection(BasicSection section) {
        sections.add(section);
        notifyDataSetChanged();
    }

    private static int headerCount(BasicSection section) {
        return section.getHeaderLayout() != null ? 1 : 0;
    }

    /**
     * Returns {section index, row within the section}, the row being -1 for the header.
     */
    private int[] locate(int position) {
        for (int i = 0; i < sections.size(); i++) {
            BasicSection section = sections.get(i);
            // For A (header, 2 rows) and B (no header, 3 rows): 0 → {0,-1}, 1 → {0,0}, 2 → {0,1},
            // 3 → {1,0}, 5 → {1,2}.
            int row = position - headerCount(section);
            if (row < section.getTotalCount()) {
                return new int[]{i, row};
            }
            position = row - section.getTotalCount();
        }

        // Positions from getItemCount() onward throw.
        throw new IndexOutOfBoundsException("No row at " + position);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (BasicSection section : sections) {
            count += headerCount(section) + section.getTotalCount();
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        // Section 1's rows give 3 and its header gives 2. onCreateViewHolder decodes this, so both
        // must change together.
        return at[0] * 2 + (at[1] < 0 ? 0 : 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BasicSection section = sections.get(viewType / 2);
        boolean header = viewType % 2 == 0;

        View view = LayoutInflater.from(parent.getContext())
                .inflate(header ? section.getHeaderLayout() : section.getItemLayout(), parent, false);
        // Headers get the section's default holder; rows get its own holder.
        return header ? section.createDefaultHolder(view) : section.createViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] at = locate(position);
        BasicSection section = sections.get(at[0]);

        if (at[1] < 0) {
            section.onBindHeader(holder);
        } else {
            section.bindState(holder, at[1]);
        }
    }
}
