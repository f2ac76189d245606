package bg.renlalio.android.namedays;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host: mvn -B test -Dtest=StartApp launches the launcher activity under
 * Robolectric with a few sample contacts and writes the screen to target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		contacts.addContact("Иван Петров", "Иван", new String[] {"0888123456"}, new String[] {"ivan@example.com"});
		contacts.addContact("Nikola Ivanov", "Nikola", new String[] {"0899654321"}, new String[0]);
		contacts.addContact("Мария Георгиева", "Мария", new String[0], new String[] {"maria@example.com"});
		Activity activity = launch();
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + file.getAbsolutePath());
	}
}
