/*
 * Runs the app once on a simulated phone and reports what its first screen shows. Phone fills the
 * SMS and contacts stores and gives the app the default role before MainActivity is built. After
 * the main looper has run one second ahead, the toolbar title, each visible drawer entry with its
 * counter and each laid-out list row are printed. The decor view is then drawn into a PNG.
 */
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import phone.Phone;
import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.ui.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone does: the SMS and contacts stores filled from the data file, the app
 * made the default SMS app with its permissions, then MainActivity launched as the launcher does.
 * Prints the screen's texts and writes it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Phone.install(app);
		Phone.load(app.getContentResolver(), Files.readAllLines(Paths.get(Phone.DATA)));
		// This comes before the activity is built: GateTest shows that MainActivity opens the
		// permissions gate when the app is not the default SMS app.
		Phone.makeDefaultAndGrant(app);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		// setup takes the activity through create, start and resume with the launcher's intent, as
		// the home screen would.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// Lets the loading that the start set off finish before the screen is read.
		Phone.settle();
		// The screen a moment later, as it is seen: Picasso fades the contacts' badges in over 200 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		NavigationView nav = activity.findViewById(R.id.nav_view);
		for (int i = 0; i < nav.getMenu().size(); i++) {
			MenuItem item = nav.getMenu().getItem(i);
			TextView counter = (TextView) item.getActionView();
			if (item.isVisible()) {
				// The counter is shown in brackets only when its action view holds text; hidden
				// entries are skipped altogether.
				System.out.println("Drawer: " + item.getTitle() + (counter == null || counter.getText().length() == 0 ? "" : " [" + counter.getText() + "]"));
			}
		}
		RecyclerView list = activity.findViewById(R.id.recycler_view);
		// getChildCount counts the rows laid out on the 360 by 640 dp screen, not every item of
		// the adapter.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Row: " + String.join(" | ", texts(list.getChildAt(i), new ArrayList<>())));
		}

		View screen = activity.getWindow().getDecorView();
		// The bitmap is sized from the decor view after layout; NATIVE graphics mode makes draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/start.png");
	}

	/**
	 * Walks the tree depth first and collects, in child order, the text of each visible TextView
	 * whose text is not empty. A ViewGroup is entered whatever its own visibility, so visible
	 * texts inside a hidden group are listed too.
	 */
	private static List<String> texts(View view, List<String> into) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
			into.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), into);
			}
		}
		return into;
	}
}
