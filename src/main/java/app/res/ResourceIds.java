/*
 * Exposes the generated resource ID for the version view as a constant.
 */
package app.res;

import com.quavalio.powerapp.softener.R;

public final class ResourceIds {
    public static final int resourceId =
            R.id.version;
}
