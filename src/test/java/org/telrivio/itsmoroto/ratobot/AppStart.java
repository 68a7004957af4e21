/*
 * Not an assertion but a runner. It stores the url, user and pass system properties, each
 * defaulting to "", as encrypted settings, starts MainActivity and waits with AppHarness.settle.
 * It then prints the screen through print, which walks the view tree depth first and writes the
 * text of each visible TextView. The rows of a ListView are built from its adapter and printed two
 * spaces further in.
 */
package org.telrivio.itsmoroto.ratobot;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here: stores -Durl, -Duser and -Dpass in the settings, opens MainActivity under
 * Robolectric and prints what the screen shows. Run with `mvn -q test -Dtest=AppStart ...`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("settings_server", Crypter.encrypt(System.getProperty("url", "")))
                .putString("settings_user", Crypter.encrypt(System.getProperty("user", "")))
                .putString("settings_pass", Crypter.encrypt(System.getProperty("pass", ""))).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.settle();
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View v, String indent) {
        // An invisible or gone view hides its whole subtree from the output.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) System.out.println(indent + ((TextView) v).getText());
        // A ListView's children are only the rows laid out, so its rows come from the adapter
        // instead. A Button is a TextView, so its label is printed too.
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                print(list.getAdapter().getView(i, null, list), indent + "  ");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}
