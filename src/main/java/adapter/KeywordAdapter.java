/*
 * Backs the keyword screen's list: each row shows one keyword string and a delete control, both
 * enabled only while isOn is set. The adapter assumes its context is a KeywordActivity. It calls
 * back into that activity to show the count after setKeywordList, and to delete a row by its
 * position.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavalio.powerapp.softener.KeywordActivity;
import com.quavalio.powerapp.softener.R;

import java.util.ArrayList;

/** Rows of the keyword screen: the keyword and a delete button. */
public class KeywordAdapter extends ArrayAdapter<String>
{
    private final int rowLayout;
    /**
     * Changing this does not redraw anything by itself; rows take the new value the next time
     * getView runs for them.
     */
    private boolean isOn = false;

    public KeywordAdapter(Context context, int rowLayout, ArrayList<String> keywords)
    {
        super(context, rowLayout, keywords);
        this.rowLayout = rowLayout;
    }

    /** Replaces the rows (null = none) and shows the new count on the screen. */
    public void setKeywordList(ArrayList<String> list)
    {
        // clear() and addAll each notify the list of the change. The count passed on is taken
        // after both steps, so a null list reports 0.
        clear();
        if (list != null)
            addAll(list);
        ((KeywordActivity) getContext()).updateKeywordTxt(getCount());
    }

    public int getKeywordCount()
    {
        return getCount();
    }

    /** Rows are shown enabled only while keyword alerts are on. */
    public void notiOnOffChange(boolean on)
    {
        isOn = on;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // A reused row keeps its old listener until it is replaced below, so a click always
        // deletes the row's current position.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);

        TextView keyword = (TextView) convertView.findViewById(R.id.keywordRow_tvKeyword);
        keyword.setText(getItem(position));
        keyword.setEnabled(isOn);

        TextView delete = (TextView) convertView.findViewById(R.id.keywordRow_btnDelete);
        delete.setEnabled(isOn);
        delete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((KeywordActivity) getContext()).deleteKeyword(position);
            }
        });
        return convertView;
    }
}
