/*
 * Lists drawable ids for talking backgrounds; both entries are the same drawable.
 */
package com.pelrario.froginphone.b;

import com.pelrario.froginphone.R;

public class TalkingBackgrounds {

    public static Integer[] backgroundIds = {
            R.drawable.bg_talking,
            R.drawable.bg_talking,
    };
}
