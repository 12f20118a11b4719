package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List of wares in the wares editor (activity_wares2).
 */
public class DynamicListView extends ListView {

    public DynamicListView(Context context){
        super(context);
    }

    public DynamicListView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }
}
