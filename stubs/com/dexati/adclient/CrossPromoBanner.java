// Stand-in for the maker's cross-promotion banner, which this build can't have: it shows the first
// count given icons in the container, each described by its title, and links nowhere.
package com.dexati.adclient;

import android.app.Application;
import android.view.ViewGroup;
import android.widget.ImageView;

public class CrossPromoBanner {

    public static void load(Application application, ViewGroup container, int count, String[] ids,
                            String[] titles, String[] packages, Integer[] icons) {
        for (int i = 0; i < count && i < icons.length; i++) {
            ImageView icon = new ImageView(application);
            icon.setImageResource(icons[i]);
            icon.setContentDescription(titles[i]);
            container.addView(icon);
        }
    }
}
