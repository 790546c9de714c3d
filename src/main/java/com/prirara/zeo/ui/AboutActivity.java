/*
 * Shows the app's about screen: it fills a text view with the installed package's version name and
 * turns two other text views into tap targets. One tap opens a web page in whatever app handles a
 * view intent. The other builds an email chooser: it asks the package manager for every activity
 * that accepts a plain-text send, makes one preset support message for each activity whose package
 * is on a fixed list of mail apps, and falls back to the generic send intent when none match. The
 * action bar's up button closes the screen.
 */
package com.prirara.zeo.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.liteezal.app.R;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_color)));


        TextView versionDetail = (TextView) findViewById(R.id.about_view);
        TextView website = (TextView) findViewById(R.id.website);
        TextView support = (TextView) findViewById(R.id.support);
        // If the lookup throws, pInfo stays null, so the versionName read below throws inside the
        // outer try.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }



        // This whole block sits in one try with an empty catch, so a failure at any step stops
        // setup silently. For example, a null pInfo fails on the first line, and then neither
        // click listener is ever attached.
        try {
            versionDetail.setText("Version\n" + pInfo.versionName);

            website.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Any exception from startActivity, such as no app being able to open the
                        // page, is ignored.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example")));
                    } catch (Exception e) {
                    }
                }
            });
            support.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // These are the packages that get a prefilled support message. The check
                        // below lowercases the resolved package name before comparing, so entries
                        // here must be lowercase.
                        List<String> mailOptions = new ArrayList<String>();
                        mailOptions.add("com.android.email");
                        mailOptions.add("com.google.android.gm");

                        try {
                            List<Intent> emailIntentList = new ArrayList<Intent>();
                            // This intent is used twice: as the query template for finding
                            // candidate activities, and as the chooser target if no listed mail
                            // app is installed.
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("text/plain");
                            PackageManager pManager = getApplicationContext().getPackageManager();
                            // When no activity can handle a plain-text send, the list is empty and
                            // no chooser is shown at all.
                            List<ResolveInfo> resInfoList = pManager.queryIntentActivities(emailIntent, 0);
                            if (!resInfoList.isEmpty()) {

                                // A fresh intent is built for each resolved activity because each
                                // match is pinned to one package. Its type is message/rfc822, even
                                // though the query used text/plain.
                                for (ResolveInfo ri : resInfoList) {
                                    // filter by multipule packages
                                    Intent maIntent = new Intent(Intent.ACTION_SEND);
                                    maIntent.putExtra(
                                            Intent.EXTRA_EMAIL,
                                            new String[]{"support@company.example"});
                                    maIntent.putExtra(Intent.EXTRA_SUBJECT, "Support Form");
                                    maIntent.putExtra(Intent.EXTRA_TEXT, " ");
                                    maIntent.setType("message/rfc822");
                                    // A resolved package equal to one of the two list entries adds
                                    // a targeted intent, and any other package adds nothing. One
                                    // package exposing several send activities adds one intent per
                                    // activity.
                                    if (mailOptions.contains(ri.activityInfo.packageName.toLowerCase())) {

                                        maIntent.setPackage(ri.activityInfo.packageName
                                                .toLowerCase());
                                        emailIntentList.add(maIntent);
                                    }
                                }
                                // no listed mail app: offer every app that can send
                                if (emailIntentList.isEmpty()) {
                                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Support Form");
                                    emailIntentList.add(emailIntent);
                                }

                                // The first intent becomes the chooser's main target, and the rest
                                // are passed as extra initial intents, so each matched mail app
                                // appears as its own entry. The fallback above guarantees at least
                                // one element here, so remove(0) cannot fail.
                                Intent openInChooser = Intent.createChooser(
                                        emailIntentList.remove(0), "Send email");
                                Parcelable[] emailParcelableList = emailIntentList
                                        .toArray(new Parcelable[] {});
                                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                                        emailParcelableList);
                                startActivity(openInChooser);
                            }
                        } catch (Exception e) {
                            // Failures while building or starting the chooser are only logged; the
                            // user sees nothing.
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just finishes this activity, returning to whatever is beneath it in the
        // back stack, instead of building a parent intent.
        finish();
        return true;
    }

}
