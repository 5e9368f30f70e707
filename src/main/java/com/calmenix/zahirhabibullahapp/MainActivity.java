/*
 * The launcher; its tiles come from the launcher_screens array of activity class names. Each tile
 * shows the label the package manager reports for that class, and a tap starts the class by name.
 * Nothing is cached: the label lookup runs on every bind.
 */
package com.calmenix.zahirhabibullahapp;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: a grid with one tile per audio screen, showing the screen's title.
 * A tap on a tile starts that screen.
 */
public class MainActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		RecyclerView grid = (RecyclerView) findViewById(R.id.grid);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		grid.setAdapter(new ScreenAdapter(getResources().getStringArray(R.array.launcher_screens)));
	}

	/** The title of a screen: the label that the manifest gives its activity. */
	CharSequence getScreenTitle(String className) {
		// The name is looked up as a component of this package, so it must be a fully qualified
		// activity class declared in the manifest. Otherwise the tile shows the raw class name.
		try {
			return getPackageManager().getActivityInfo(new ComponentName(this, className), 0)
					.loadLabel(getPackageManager());
		}
		catch (PackageManager.NameNotFoundException e) {
			return className;
		}
	}

	private class ScreenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final String[] classNames;

		ScreenAdapter(String[] classNames) {
			this.classNames = classNames;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View tile = LayoutInflater.from(parent.getContext()).inflate(R.layout.launcher_tile, parent, false);
			// An empty anonymous subclass, because ViewHolder is abstract and the tile view itself
			// is all the holder needs.
			return new RecyclerView.ViewHolder(tile) { };
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The listener is replaced on every bind, so a recycled tile always starts the class
			// of its current position.
			final String className = classNames[position];
			((TextView) holder.itemView).setText(getScreenTitle(className));
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent().setClassName(MainActivity.this, className));
				}
			});
		}

		@Override
		public int getItemCount() {
			return classNames.length;
		}
	}
}
