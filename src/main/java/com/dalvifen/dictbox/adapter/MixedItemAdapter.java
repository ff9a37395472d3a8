/*
 * Feeds a ListView with TextItem rows whose kind picks one of three looks: a section header, a
 * plain or highlighted text row, or a native ad slot. getItemViewType returns the kind unchanged,
 * and getView switches on it. For each kind it either inflates the matching layout with its
 * holder, or reuses the recycled view when its tag already holds that holder. One NativeAd, set
 * through setNativeAd, fills every ad row. The adapter keeps the list reference it is given, so
 * changes to that list show up after the next refresh.
 */
package com.dalvifen.dictbox.adapter;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.model.TextItem;
import com.dalvifen.idictboxfa.R;

import java.util.List;

public class MixedItemAdapter  extends BaseAdapter {


	LayoutInflater inflater;
    List<TextItem> items;
    /**
     * This stays null until setNativeAd is called. While it is null, ad rows are inflated but
     * their template is not filled.
     */
    private NativeAd nativeAd;

	public MixedItemAdapter(List<TextItem> items)
	{
		this.items = items;
		// The inflater comes from the application context, so rows are inflated with the
		// application's theme rather than an activity's.
		this.inflater=LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
	}

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

	@Override
	public int getCount() {

		// A null list counts as empty here, but getItem and getItemViewType do not check for null
		// and would throw.
		if (items == null)
		{
			return 0;
		}
		return items.size();
	}

	@Override
	public Object getItem(int position) {

		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so ids change when items are inserted or removed.
		return position;
	}

    @Override
    public int getItemViewType(int position) {
        // The item's kind serves as both the view type and the switch key in getView. Kinds other
        // than 1 to 7 match no case, so the convertView passed in is returned as it is.
        return items.get(position).kind;
    }


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        switch (type)
        {
            case 1:
            {
                HeaderHolder holder;
                if (convertView == null) {

                    holder = new HeaderHolder();
                    convertView = inflater.inflate(R.layout.listview_item_quicknav_header, parent, false);
                    holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
                    convertView.setTag(holder);

                } else {

                    // A recycled view whose tag holds another holder type was built for a
                    // different kind, so a header layout is inflated in its place.
                    if (convertView.getTag() instanceof HeaderHolder) {
                        holder = (HeaderHolder) convertView.getTag();
                    } else {
                        holder = new HeaderHolder();
                        convertView = inflater.inflate(R.layout.listview_item_quicknav_header, parent, false);
                        holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
                        convertView.setTag(holder);
                    }

                }


                holder.title.setText(items.get(position).title);
            }
                break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            {
                TextHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.listview_item_quicknav_normal, parent, false);
                    holder = new TextHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
                    convertView.setTag(holder);
                } else {

                    // Same check as for headers: a view tagged with a header or ad holder cannot
                    // be reused for a text row.
                    if (convertView.getTag() instanceof TextHolder) {
                        holder = (TextHolder) convertView.getTag();
                    } else {
                        convertView = inflater.inflate(R.layout.listview_item_quicknav_normal, parent, false);
                        holder = new TextHolder();
                        holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
                        convertView.setTag(holder);
                    }

                }

                // Kind 6 rows are drawn in bold orange, and kinds 2 to 5 in the primary text color
                // with the normal typeface. Both branches set the color and the typeface, so a
                // recycled row never keeps another row's highlight.
                if (type == 6)
                {
                    Resources resources = DictBoxApp.getInstance().getResources();
                    // With a null theme, the color resource is read with no theme applied.
                    Resources.Theme theme = null;
                    int color = ResourcesCompat.getColor(resources, R.color.orange, theme);
                    holder.title.setTextColor(color);
                    holder.title.setTypeface(Typeface.DEFAULT_BOLD);
                }
                else {
                    Resources resources = DictBoxApp.getInstance().getResources();
                    Resources.Theme theme = null;
                    int color = ResourcesCompat.getColor(resources, R.color.primary_text_color, theme);
                    holder.title.setTextColor(color);
                    holder.title.setTypeface(Typeface.DEFAULT);
                }

                holder.title.setText(items.get(position).title);
            }
                break;

            case 7:
            {
                NativeAdHolder holder;
                if (convertView == null) {

                    holder = new NativeAdHolder();
                    convertView = inflater.inflate(R.layout.listview_item_native_ads_bookmark, parent, false);
                    holder.bindView(convertView);
                    convertView.setTag(holder);

                } else {

                    if (convertView.getTag() instanceof NativeAdHolder) {
                        holder = (NativeAdHolder) convertView.getTag();
                    } else {
                        holder = new  NativeAdHolder();
                        convertView = inflater.inflate(R.layout.listview_item_native_ads_bookmark, parent, false);
                        holder.bindView(convertView);
                        convertView.setTag(holder);
                    }

                }



                // With no ad set, a reused ad row keeps whatever its template showed before, and a
                // new one stays empty.
                if (nativeAd != null) {
                    // fully transparent white
                    ColorDrawable background = new ColorDrawable(0x00FFFFFF);

                    // The main background is made transparent so the list's own background shows
                    // behind the ad template.
                    NativeTemplateStyle styles = new
                            NativeTemplateStyle.Builder().withMainBackgroundColor(background).build();
                    TemplateView template = holder.templateView;
                    template.setStyles(styles);
                    template.setNativeAd(nativeAd);
                }
            }
                break;
        }
		return convertView;
	}

    private class HeaderHolder {
        TextView title;
    }

    private class TextHolder {
        TextView title;
    }

    private class NativeAdHolder {
        TemplateView  templateView;

        public void bindView(View view)
        {
            // The TemplateView is looked up once per inflated row and kept for every later bind of
            // that view.
            templateView = (TemplateView) view.findViewById(R.id.item_template);
        }
    }


}
