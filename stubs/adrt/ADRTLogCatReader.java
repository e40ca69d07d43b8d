// Stand-in for the debug log bridge of the IDE the app was written in, a host tool that is not
// available here. It does nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
	public static void onContext(Context context, String ide) {
	}
}
