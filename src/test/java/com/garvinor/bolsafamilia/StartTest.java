/*
 * Builds MainActivity directly, without the AppTest helpers, drains the main looper and checks
 * that the menu grid has six tiles. It then walks the decor view tree to print the text of every
 * shown TextView. Finally it draws the decor view into an ARGB bitmap and saves it as
 * target/screen.png; NATIVE graphics mode lets draw produce real pixels.
 */
package com.garvinor.bolsafamilia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: MainActivity opens the main menu. Run alone (mvn test -Dtest=StartTest) it is the
 * way to see the app here: it prints the screen's texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	@Test
	public void startShowsTheMainMenu() throws Exception
	{
		MainActivity activity=Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs posted work so that the grid adapter is filled before it is counted.
		shadowOf(Looper.getMainLooper()).idle();

		GridView grid=activity.findViewById(R.id.gridView1);
		assertEquals(6,grid.getAdapter().getCount());

		View root=activity.getWindow().getDecorView();
		StringBuilder texts=new StringBuilder();
		collectTexts(root,texts);
		System.out.println("Screen texts:"+texts);

		// Sized from the root, which setup() has already measured and laid out.
		Bitmap bitmap=Bitmap.createBitmap(root.getWidth(),root.getHeight(),Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// A relative path, so target/ must exist in the working directory, as it does under Maven
		// from the project root.
		try(FileOutputStream out=new FileOutputStream("target/screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG,100,out);
		}
	}

	private void collectTexts(View view,StringBuilder texts)
	{
		// isShown skips text in hidden views or under hidden ancestors; the recursion is
		// depth-first in child order.
		if(view instanceof TextView&&view.isShown()) texts.append("\n  ").append(((TextView)view).getText());
		if(view instanceof ViewGroup) for(int i=0; i!=((ViewGroup)view).getChildCount(); i++) collectTexts(((ViewGroup)view).getChildAt(i),texts);
	}
}
