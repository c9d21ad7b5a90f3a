// The start command's runner (not a test): brings up both server stand-ins, then runs the app under
// Robolectric as its host does (App from the manifest, LaunchActivity as the launcher), waits for the
// cities and prints what the launch screen shows. Run with `mvn -q -Pstart test`.
package standin;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.cynorio.R;
import com.cynorio.ui.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        File data = new File("stubs/data.json");
        WebServer web = new WebServer(47080, data);
        DispatchServer dispatch = new DispatchServer(47081, data);
        web.start();
        dispatch.start();
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class, launcher).setup();
            LaunchActivity activity = controller.get();
            Spinner cities = activity.findViewById(R.id.launch_spinner_city);
            for (int i = 0; i < 100 && (cities == null || cities.getCount() < 2
                    || activity.findViewById(R.id.launch_layout_content).getVisibility() != View.VISIBLE); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("Launch screen of " + activity.getString(R.string.app_name));
            print("City", cities);
            Spinner companies = activity.findViewById(R.id.launch_spinner_company);
            if (activity.findViewById(R.id.launch_layout_company).getVisibility() == View.VISIBLE) {
                print("Company", companies);
            }
            for (int id : new int[]{R.id.launch_button_save, R.id.launch_button_retry}) {
                Button button = activity.findViewById(id);
                if (button.isShown()) {
                    System.out.println("[" + button.getText() + "]");
                }
            }
            controller.pause().stop().destroy();
        } finally {
            dispatch.stop();
            web.stop();
        }
    }

    private static void print(String label, Spinner spinner) {
        SpinnerAdapter adapter = spinner.getAdapter();
        System.out.println(label + ":");
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println((i == spinner.getSelectedItemPosition() ? "  * " : "    ") + adapter.getItem(i));
        }
    }
}
