/*
 * Renders a list of ListInfo rows whose kind field doubles as the view type. Ad rows show a shared
 * native ad in a template view; other rows show the list title plus an optional star icon. For
 * some kinds the star shows whether the public word field is in a list held by WordListManager, so
 * callers set word before the list is drawn or refreshed. Rows are recycled through view holders
 * stored in tags, and a check on the tag's type re-inflates any recycled view that belongs to the
 * other row kind.
 */
package com.dalvifen.dictbox.adapter;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.idictboxfa.R;

import java.util.List;

public class BookmarkAdapter extends BaseAdapter {

    /**
     * Ad bound into every ad row; while it is null, ad rows are still inflated but no ad is set on
     * them.
     */
    private NativeAd nativeAd;
    /**
     * The lists shown by this adapter.
     */
    protected List<ListInfo> items;

    public BookmarkAdapter(List<ListInfo> aItems) {
        super();
        items = aItems;
        inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
    }

    /**
     * Only stores the ad; rows already on screen pick it up on their next getView.
     */
    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public int getCount() {
        // A null list is treated as empty.
        return (items == null ? 0 : items.size());
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the row's kind unchanged; getView branches on this value to pick the ad or
        // bookmark layout.
        return items.get(position).kind;
    }

    protected LayoutInflater inflater;
    /**
     * Word whose membership drives the star icons for kinds 8, 1 and 2; it starts as an empty
     * string.
     */
    public String word = "";

    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;

        int itemKind = getItemViewType(position);

        // kind 11 is a native ad row
        if (itemKind != 11) {
            BookmarkHolder holder;
            if (row == null) {
                holder = new BookmarkHolder();
                row = inflater.inflate(R.layout.listview_item_bookmark, parent, false);
                holder.wordText = (TextView) row.findViewById(R.id.tv_word);
                holder.wordImage = (ImageView) row.findViewById(R.id.imgView);
                row.setTag(holder);
            } else {
                // convertView may come from an ad row, so the holder type is checked before reuse,
                // and a mismatch inflates a fresh bookmark row instead.
                if (row.getTag() instanceof BookmarkHolder) {
                    holder = (BookmarkHolder) row.getTag();
                } else {
                    holder = new BookmarkHolder();
                    row = inflater.inflate(R.layout.listview_item_bookmark, parent, false);
                    holder.wordText = (TextView) row.findViewById(R.id.tv_word);
                    holder.wordImage = (ImageView) row.findViewById(R.id.imgView);
                    row.setTag(holder);
                }
            }
            // Reset to visible first, because a recycled row may have been hidden by an earlier
            // kind 3 or 6 binding.
            holder.wordImage.setVisibility(View.VISIBLE);

            switch (itemKind) {
                case 3:
                    holder.wordImage.setVisibility(View.GONE);
                    break;
                case 8:
                    // Filled star when the remembered list holds word, empty star otherwise.
                    if (WordListManager.getInstance().rememberedList.containsWord(word)) {

                        holder.wordImage.setImageResource(R.drawable.ic_action_star_10);
                    } else {
                        holder.wordImage.setImageResource(R.drawable.ic_action_star_0);
                    }

                    break;
                case 1:
                    // Same check, made against the bookmarks list.
                    if (WordListManager.getInstance().bookmarksList.containsWord(word)) {
                        holder.wordImage.setImageResource(R.drawable.ic_action_star_10);
                    } else {
                        holder.wordImage.setImageResource(R.drawable.ic_action_star_0);
                    }
                    break;
                case 2:
                    // The list is looked up, or created, by this row's fileName, so each row of
                    // this kind is starred against its own list.
                    if (WordListManager.getInstance().getOrCreateList(items.get(position).fileName).containsWord(word)) {
                        holder.wordImage.setImageResource(R.drawable.ic_action_star_10);
                    } else {
                        holder.wordImage.setImageResource(R.drawable.ic_action_star_0);
                    }

                    break;
                case 6:
                    holder.wordImage.setVisibility(View.GONE);
                    break;
                // Other kinds keep the image left by the layout or an earlier binding, with the
                // icon visible.
                default:
                    break;
            }

            holder.wordText.setText(items.get(position).title);
        } else {
            NativeAdHolder holder;
            if (row == null) {
                holder = new NativeAdHolder();
                row = inflater.inflate(R.layout.listview_item_native_ads_bookmark, parent, false);
                holder.bindViews(row);
                row.setTag(holder);
            } else {
                // Mirrors the bookmark branch: a recycled bookmark row is replaced by a freshly
                // inflated ad row.
                if (row.getTag() instanceof NativeAdHolder) {
                    holder = (NativeAdHolder) row.getTag();
                } else {
                    holder = new NativeAdHolder();
                    row = inflater.inflate(R.layout.listview_item_native_ads_bookmark, parent, false);
                    holder.bindViews(row);
                    row.setTag(holder);
                }
            }

            if (nativeAd != null) {
                // The style is rebuilt on each bind, and every ad row gets the same shared ad.
                ColorDrawable background = new ColorDrawable(16777215);

                NativeTemplateStyle styles =
                        new NativeTemplateStyle.Builder().withMainBackgroundColor(background).build();
                TemplateView templateView = holder.templateView;
                templateView.setStyles(styles);
                templateView.setNativeAd(nativeAd);
            }
        }
        return row;
    }

    /**
     * Caches the title and icon views of a bookmark row so rebinding skips the view lookups.
     */
    private class BookmarkHolder {
        TextView wordText;
        ImageView wordImage;
    }

    /**
     * Caches the ad template view; bindViews must run on an inflated ad layout before templateView
     * is read.
     */
    private class NativeAdHolder {
        TemplateView templateView;

        public void bindViews(View view) {
            templateView = view.findViewById(R.id.item_template);
        }
    }
}
