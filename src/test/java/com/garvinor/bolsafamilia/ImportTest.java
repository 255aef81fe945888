/*
 * Drives the add-responsible form, the responsible view's refresh and the start-up status sync
 * against a local HTTP server process, launched before each test from stubs/StatusServer.java.
 * Each test rewrites the server's data file to change what it answers. startServer runs before
 * every test and stopServer after it. Tests may also call stopServer midway so that the next
 * request fails; destroy and waitFor on an ended process return without error, so the second call
 * is harmless. Assertions read both the screen and the database through ResponsibleBD.
 */
package com.garvinor.bolsafamilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.garvinor.bolsafamilia.mvc.ResponsibleBD;
import com.garvinor.bolsafamilia.mvc.ResponsibleVO;

import core.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Adding a responsible, the view's refresh and the status sync against the status-service
 * stand-in (stubs/StatusServer.java), which each test starts on the app's port 18089 with a data
 * file it writes.
 */
public class ImportTest extends AppTest
{
	/**
	 * Gives each test a fresh directory for the data file, removed after the test.
	 */
	@Rule public TemporaryFolder folder=new TemporaryFolder();
	private File data;
	private Process server;

	@Before
	public void startServer() throws Exception
	{
		// The server re-reads this file on every request, so write() changes the next answer
		// without a restart.
		data=folder.newFile("status.txt");
		write("Liberado");
		// Retries for up to 60 s, for example while an earlier test's server still holds port
		// 18089.
		long end=System.currentTimeMillis()+60000;

		// Its first line is printed once it listens; a port held by another run makes it exit.
		while(true)
		{
			// Runs the single-file source with the current JVM's java launcher; stderr goes to the
			// test output, so a failed launch shows there.
			server=new ProcessBuilder(System.getProperty("java.home")+"/bin/java","stubs/StatusServer.java","18089",data.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			// readLine blocks until the first line arrives or stdout closes; null means the
			// process ended without printing, so the loop tries again.
			if(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine()!=null) return;
			if(System.currentTimeMillis()>end) throw new AssertionError("stand-in did not start");
			Thread.sleep(500);
		}
	}

	@After
	public void stopServer() throws Exception
	{
		server.destroy();
		// Waits for the exit so the port is released before the next test's startServer.
		server.waitFor();
	}

	/**
	 * Rewrites the whole file: responsible 16354829017 with the given status, two beneficiaries
	 * and one payment, then 20938471652, which is always Suspenso.
	 */
	private void write(String status) throws Exception
	{
		Files.write(data.toPath(),("R|16354829017|Maria Santos|Bolsa Família|"+status+"\nB|Maria Santos|14/03/1986|Liberado|Caruaru|PE\nB|Lucas Lima|02/09/2012|Suspenso|Caruaru|PE\nP|01/2024|R$ 750,00\n"
			+"R|20938471652|José Costa|Bolsa Família|Suspenso\n").getBytes(StandardCharsets.UTF_8));
	}

	private void openForm()
	{
		// Tile 1 is the responsible list, whose fab opens the add form.
		tapTile(1);
		activity.findViewById(R.id.fab).performClick();
		idle();
	}

	private void submit(String nis)
	{
		// Clears earlier toasts so assertToast cannot match one left by the previous submit.
		ShadowToast.reset();
		((EditText)activity.findViewById(R.id.editText1)).setText(nis);
		activity.findViewById(R.id.coreButtonSubmit).performClick();
		idle();
	}

	private void assertToast(String message) throws Exception
	{
		waitFor(()->message.equals(toast()));
		// The form is still on screen, so a rejected NIS did not leave it.
		assertNotNull(activity.findViewById(R.id.editText1));
	}

	private String text(int id)
	{
		return ((TextView)activity.findViewById(R.id.viewGroup1).findViewById(id)).getText().toString();
	}

	private String stored(int id)
	{
		// Reads the status straight from the row with that id, independent of the screen.
		return new ResponsibleBD(new ResponsibleVO().set("id",id)).value().get("status").toString();
	}

	@Test
	public void addRejectsBadNisAndShowsImportErrors() throws Exception
	{
		start();
		waitForSync();
		// Stored locally so that 209.38471.65-2 below, the same 11 digits with punctuation, is
		// rejected as repeated.
		store("20938471652","José Costa","Suspenso","",0);
		openForm();

		// Empty input, 9 digits and 12 digits each give their own error before any request is
		// made.
		submit("");
		assertToast(activity.getString(R.string.employeeNisEmptyError));
		submit("123456789");
		assertToast(activity.getString(R.string.employeeNisInvalidError));
		submit("123456789012");
		assertToast(activity.getString(R.string.employeeNisInvalidError));
		submit("209.38471.65-2");
		assertToast(activity.getString(R.string.employeeNisRepeatedError));

		// Ten digits pass validation and reach the server, which has no such NIS and answers 404
		// with the 'NIS não encontrado' page.
		submit("1234567890");
		assertToast("NIS não encontrado");
		// With the server down the request fails and nothing is written: the count stays at the
		// single row from store above.
		stopServer();
		submit("16354829017");
		assertToast("Não foi possível consultar o serviço");
		assertEquals(1,new ResponsibleBD(new ResponsibleVO()).count());
	}

	@Test
	public void addImportsOpensTheViewSyncsAndRefreshes() throws Exception
	{
		start();
		waitForSync();
		openForm();
		// Punctuated input is accepted, and a progress dialog shows while the import runs.
		submit("163.54829.01-7");
		Dialog progress=ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog&&progress.isShowing());

		// Once the import has stored it (the main looper is not run, so its view and follow-up
		// sync wait), the service's status changes: only that sync can store the new one.
		ResponsibleVO nis=new ResponsibleVO().set("nis","16354829017");
		// Polls for up to 15 s for the row; writing the file any earlier would let the import
		// itself read Suspenso.
		for(long end=System.currentTimeMillis()+15000; !new ResponsibleBD(nis).exists()&&System.currentTimeMillis()<end;) Thread.sleep(20);
		write("Suspenso");

		// The view's tab bar appears once the main looper runs the import's completion.
		waitFor(()->activity.findViewById(R.id.coreViewGroupTab)!=null);
		assertFalse(progress.isShowing());
		assertEquals("Maria Santos",text(R.id.textView1));
		// The view shows the status the import read, while the follow-up sync stores Suspenso in
		// the database without the screen.
		assertEquals("Liberado",text(R.id.textView4));
		int id=new ResponsibleBD(nis).value().get("id").asInt();
		waitFor(()->stored(id).equals("Suspenso"));

		// Refresh has to query the server again: the view then shows Bloqueado, and the table
		// holds a header row plus one row for each of the two B lines.
		write("Bloqueado");
		clickMenu(R.id.coreActionRefresh);
		waitFor(()->activity.getString(R.string.updateSuccess).equals(toast()));
		assertEquals("Bloqueado",text(R.id.textView4));
		TextView beneficiary=activity.findViewById(R.id.tableLayout1).findViewById(R.id.textView1);
		assertEquals("Maria Santos",beneficiary.getText().toString());
		assertEquals(3,((android.view.ViewGroup)activity.findViewById(R.id.tableLayout1)).getChildCount());

		// With the server gone, refresh reports updateFail instead.
		stopServer();
		clickMenu(R.id.coreActionRefresh);
		waitFor(()->activity.getString(R.string.updateFail).equals(toast()));
	}

	@Test
	public void syncNotifiesOnlyChangedStatuses() throws Exception
	{
		// Stored before the start, whose sync reads them.
		AppContext.context=RuntimeEnvironment.getApplication();
		// Maria is stored as Suspenso while the server says Liberado, so the start sync finds a
		// change; José's stored Suspenso matches the server.
		int changed=store("16354829017","Maria Santos","Suspenso","",0).get("id").asInt();
		int same=store("20938471652","José Costa","Suspenso","",0).get("id").asInt();
		start();
		waitForSync();

		String title=activity.getString(R.string.notificationStatusTitle);
		NotificationManager manager=activity.getSystemService(NotificationManager.class);
		// Notifications are looked up by the responsible's row id.
		Notification notification=shadowOf(manager).getNotification(changed);
		assertEquals(title,notification.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Liberado"));
		assertEquals("Liberado",stored(changed));
		// A payment-day reminder may share the id on some days; a status notification may not.
		notification=shadowOf(manager).getNotification(same);
		assertTrue(notification==null||!title.equals(notification.extras.getString(Notification.EXTRA_TITLE)));
	}
}
