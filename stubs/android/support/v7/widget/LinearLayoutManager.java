// Stand-in for the Android support library's android.support.v7.widget.LinearLayoutManager (not on
// Maven Central): the vertical list, which is the only layout the RecyclerView stand-in has.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }
}
