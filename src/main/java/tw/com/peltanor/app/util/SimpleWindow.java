/*
 * Builds a full-size window from the simple layout. Its title and body text come from preference
 * values stored through ApplicationHelper under notification_title and notification_context, and a
 * notification_sound value is also read. The layout method must run before a() and b(int), because
 * they write into the text views it saves. The close button hands off to the inherited f().
 */
package tw.com.peltanor.app.util;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import tw.com.peltanor.daanjoytcmclinic.R;

public class SimpleWindow extends c.a.a.a_2 {

    TextView titleView;
    TextView contentView;

    @Override
    public int a(int id) {
        // ORs the constant m from c.a.a.a.a_2 into whatever the superclass returns for this id.
        return super.a(id) | c.a.a.a.a_2.m;
    }

    @Override
    public int b() {
        return R.drawable.ic_launcher;
    }

    @Override
    public c.a.a.a_2.b_2 a(int id, c.a.a.b.b_2 window) {
        // Every id gets MATCH_PARENT width and height; the window argument is not read.
        return new c.a.a.a_2.b_2(id, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public Intent c(int id) {
        return c(this, SimpleWindow.class, id);
    }

    @Override
    public void a(int id, FrameLayout rootLayout) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns rootLayout itself, so the lookups below search
        // the whole root.
        View titleLayout = inflater.inflate(R.layout.simple, rootLayout, true);
        ImageButton closeButton = titleLayout.findViewById(R.id.close_icon);
        this.titleView = titleLayout.findViewById(R.id.title);
        this.contentView = titleLayout.findViewById(R.id.contentTextView);
        closeButton.setOnClickListener(v -> {
            onCloseClicked(v);
        });
    }

    @Override
    public String a() {
        // The cast requires the app's Application class to be ApplicationHelper; the text is null
        // when the key is unset.
        ApplicationHelper app = (ApplicationHelper) this.getApplicationContext();
        this.titleView.setText(app.getPreferencesVariable("notification_title"));
        return app.getPreferencesVariable("notification_title");
    }

    @Override
    public String b(int id) {
        ApplicationHelper app = (ApplicationHelper) this.getApplicationContext();
        this.contentView.setText(app.getPreferencesVariable("notification_context"));
        return app.getPreferencesVariable("notification_context");
    }

    @Override
    public String d(int id) {
        ApplicationHelper app = (ApplicationHelper) this.getApplicationContext();
        return app.getPreferencesVariable("notification_sound");
    }

    private void onCloseClicked(View view) {
         f();
    }
}
