/*
 * Binds an array of language names into checkbox rows and lets the user pick at most four
 * languages. Each name must end with a two-letter code and one closing character, which is cut out
 * and used as the key in LanguageSelectionActivity.checkedLanguagesArray. The checked state and
 * the running count numberOfSelectedLanguages are static fields of that activity, so the adapter
 * and the activity read and change the same selection.
 */
package com.garbelio.photo.kb.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.garbelio.photo.kb.R;
import com.garbelio.photo.kb.activities.LanguageSelectionActivity;

public class LanguageListRecyclerAdapter extends RecyclerView.Adapter<LanguageListRecyclerAdapter.ItemHolder> {

    Context context;
    String[] languageNames;
    /**
     * Scratch value overwritten by every bind and click.
     */
    String lang = "en";
    Typeface tf;

    public LanguageListRecyclerAdapter(Context context, String[] languageNames) {
        super();
        this.context = context;
        this.languageNames = languageNames;
        tf = Typeface.createFromAsset(this.context.getAssets(), "arial.ttf");
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        CheckBox languageCheckbox;
        TextView languageText;

        public ItemHolder(View itemView) {
            super(itemView);
            languageCheckbox = (CheckBox) itemView.findViewById(R.id.lang_checkbox_item);
            languageText = (TextView) itemView.findViewById(R.id.lang_text_item);
        }
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_recycler_item, parent, false);
        ItemHolder vh = new ItemHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, final int position) {
        holder.languageText.setText(languageNames[position]);
        holder.languageText.setTypeface(tf);
        // The code is the two characters before the last one, e.g. "English (en)" has length 12,
        // so substring(9, 11) gives "en".
        lang = languageNames[position].substring(languageNames[position].length() - 3,
                languageNames[position].length() - 1);

        // Both states are set explicitly because a recycled holder keeps the checkbox state of the
        // row it showed before.
        if (LanguageSelectionActivity.checkedLanguagesArray.get(lang))
            holder.languageCheckbox.setChecked(true);
        else
            holder.languageCheckbox.setChecked(false);

        holder.languageCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recomputed from the position captured at bind time, because the shared field
                // holds the code of whichever row was bound last.
                lang = languageNames[position].substring(languageNames[position].length() - 3,
                        languageNames[position].length() - 1);
                CheckBox chb = (CheckBox) v;
                // The tap has already toggled the box, so each branch sets it to the stored
                // outcome. With four selected, tapping a fifth shows the toast and leaves it
                // unchecked.
                if (LanguageSelectionActivity.checkedLanguagesArray.get(lang)) {
                    chb.setChecked(false);
                    LanguageSelectionActivity.checkedLanguagesArray.put(lang, false);
                    LanguageSelectionActivity.numberOfSelectedLanguages--;
                } else if (LanguageSelectionActivity.numberOfSelectedLanguages < 4) {
                    chb.setChecked(true);
                    LanguageSelectionActivity.checkedLanguagesArray.put(lang, true);
                    LanguageSelectionActivity.numberOfSelectedLanguages++;
                } else {
                    Toast.makeText(context, R.string.select_max_4_lang, Toast.LENGTH_SHORT).show();
                    chb.setChecked(false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per name in the array given to the constructor.
        return languageNames.length;
    }
}
