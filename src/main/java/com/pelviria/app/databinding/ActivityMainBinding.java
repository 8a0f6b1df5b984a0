/*
 * Gives typed access to the views of the activity_main layout. The inflate methods build the view
 * tree from that layout and pass its root to bind. bind looks up each required child by ID in a
 * fixed order and creates the binding only when every lookup succeeds; otherwise it throws, naming
 * the first ID it could not find. getRoot returns the ScrollView at the top of the tree.
 */
package com.pelviria.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.pelviria.app.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * bind casts the view it is given to ScrollView, so the layout's top element must be a
     * ScrollView or the cast throws ClassCastException.
     */
    private final ScrollView rootView;

    @NonNull
    public final MaterialButton btnDemo;

    @NonNull
    public final MaterialButton btnPermission;

    @NonNull
    public final MaterialButton btnTest;

    @NonNull
    public final TextInputEditText etTestMessage;

    @NonNull
    public final ListView listLog;

    @NonNull
    public final SwitchMaterial switchEnabled;

    @NonNull
    public final TextView tvServiceStatus;

    /**
     * Private, so instances come only from bind after every lookup has succeeded; all fields are
     * final and never change afterward.
     */
    private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnDemo,
            @NonNull MaterialButton btnPermission, @NonNull MaterialButton btnTest,
            @NonNull TextInputEditText etTestMessage, @NonNull ListView listLog,
            @NonNull SwitchMaterial switchEnabled, @NonNull TextView tvServiceStatus) {
        this.rootView = rootView;
        this.btnDemo = btnDemo;
        this.btnPermission = btnPermission;
        this.btnTest = btnTest;
        this.etTestMessage = etTestMessage;
        this.listLog = listLog;
        this.switchEnabled = switchEnabled;
        this.tvServiceStatus = tvServiceStatus;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root's layout params are not resolved against any
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater is always told not to attach, and the root is added by hand below. Passing
        // attachToParent as true with a null parent fails at addView.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Holds the ID currently being looked up. When a lookup returns null, the nested ifs fall
        // through with id still set to that view's ID. For example, if btnDemo and btnPermission
        // exist but btnTest does not, id is R.id.btnTest at the throw.
        int id;

        id = R.id.btnDemo;
        // Searches the root's descendants for the ID; the cast assumes the found view has the
        // declared widget type.
        MaterialButton btnDemo = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
        if (btnDemo != null) {
            id = R.id.btnPermission;
            MaterialButton btnPermission = (MaterialButton) ViewBindings.findChildViewById(rootView,
                    id);
            if (btnPermission != null) {
                id = R.id.btnTest;
                MaterialButton btnTest = (MaterialButton) ViewBindings.findChildViewById(rootView,
                        id);
                if (btnTest != null) {
                    id = R.id.etTestMessage;
                    TextInputEditText etTestMessage = (TextInputEditText) ViewBindings
                            .findChildViewById(rootView, id);
                    if (etTestMessage != null) {
                        id = R.id.listLog;
                        ListView listLog = (ListView) ViewBindings.findChildViewById(rootView, id);
                        if (listLog != null) {
                            id = R.id.switchEnabled;
                            SwitchMaterial switchEnabled = (SwitchMaterial) ViewBindings
                                    .findChildViewById(rootView, id);
                            if (switchEnabled != null) {
                                id = R.id.tvServiceStatus;
                                TextView tvServiceStatus = (TextView) ViewBindings
                                        .findChildViewById(rootView, id);
                                if (tvServiceStatus != null) {
                                    // Reached only when all seven lookups returned a view.
                                    return new ActivityMainBinding((ScrollView) rootView, btnDemo,
                                            btnPermission, btnTest, etTestMessage, listLog,
                                            switchEnabled, tvServiceStatus);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Turns the numeric ID into its resource name so the exception message is readable.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));

    }
}
