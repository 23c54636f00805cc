/*
 * Builds an about dialog from the about_view layout. One button opens the site named by a string
 * resource, and another starts a mail chooser for the address resource. Two labels show the
 * installed package's version name and version code.
 */
package com.solvelio.vk.player.views.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solvelio.vk.player.R;

public class AboutDialog extends DialogFragment {
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(R.string.sAboutTitle);
			
		// Inflated without a parent, because the AlertDialog takes the view through setView.
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.about_view, null);
		Button siteLink = (Button) v.findViewById(R.id.btn_site_link);
		Button emailLink = (Button) v.findViewById(R.id.btn_email_link);
		
		siteLink.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The scheme is prefixed here, so the resource is read as a bare host and path.
				String name = "http://" + getString(R.string.sAboutLink);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(name));
				startActivity(i);		
			}
		});
		emailLink.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// A mailto URI with ACTION_SENDTO limits the handlers to apps that accept mailto
				// links. The chooser is shown with an empty title.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO,
					  Uri.fromParts("mailto", getString(R.string.sAboutEmail), null));
				startActivity(Intent.createChooser(emailIntent, ""));						
			}
		});
		TextView version_code = (TextView) v.findViewById(R.id.txt_version_code);
		TextView version_build = (TextView) v.findViewById(R.id.txt_version_build);
		
		PackageManager manager;
		
		try {
			manager = getActivity().getPackageManager();
			PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
			// The "VersionCode" label shows versionName, and the "Build" label shows the numeric
			// versionCode.
			version_code.setText("VersionCode: " + info.versionName);
			version_build.setText("Build: " + info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {			
			e.printStackTrace();
		}								
		dialog.setView(v);
		return dialog.create();		
	}	
}
