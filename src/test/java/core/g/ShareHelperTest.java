/*
 * Tests ShareHelper's success and error listeners, which append to one shared buffer so that their
 * order can be checked. setUp starts the app, grants storage write permission for image shares and
 * builds one helper that both tests reuse.
 */
package core.g;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.garvinor.bolsafamilia.AppTest;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

/**
 * The share's listeners: success is told before the share, error only when the share fails.
 */
public class ShareHelperTest extends AppTest
{
	private final StringBuilder told=new StringBuilder();
	private ShareHelper helper;

	@Before
	public void setUp()
	{
		start();
		shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		helper=new ShareHelper().withTitle("Compartilhar").withText("texto").withListeners((sender,result)->told.append("success "),(sender,result)->told.append("error "));
	}

	private void shareImage(View view)
	{
		told.setLength(0);
		helper.withView(view).shareImage();
		// Lets the helper's posted work run, for up to one second of main-looper time, before
		// anything is asserted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void imageShareFailsOnlyWhenTheViewCannotBeDrawn()
	{
		// The laid-out content view can be drawn, so only success is told and a share activity
		// starts.
		shareImage(activity.findViewById(android.R.id.content));
		assertEquals("success ",told.toString());
		assertNotNull(shadowOf(activity).getNextStartedActivity());

		// A view that was never laid out has no size to draw.
		shareImage(new View(activity));
		// Success is still told first, then error, and no activity starts.
		assertEquals("success error ",told.toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void textShareThatStartsTellsSuccessOnly()
	{
		// A text share needs no drawing, so only success is told and an activity starts.
		helper.shareText();
		assertEquals("success ",told.toString());
		assertNotNull(shadowOf(activity).getNextStartedActivity());
	}
}
