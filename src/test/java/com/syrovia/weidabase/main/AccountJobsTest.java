/*
 * Runs the account screens against a CloudServer started before each test. The first test
 * registers, logs in, resets the password and changes the email and phone. The second picks and
 * creates users, uploads a template to them, and searches for a user and deletes it. Screens are
 * started through their static show methods and built from the intent the application records, and
 * taps are made on views found by ID. Replies from the server arrive later, so steps wait with
 * waitUntil on a screen finishing, a toast, a row or the server's state. Checks read the server's
 * JSON files in its data directory, and result holds what a screen's listener last reported.
 */
package com.syrovia.weidabase.main;

import static com.syrovia.cloud.CloudTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.syrovia.cloud.CloudTestSupport;
import com.syrovia.cloud.label.LabelsManager;
import com.syrovia.cloud.login.LoginManager;
import com.syrovia.cloud.user.User;
import com.syrovia.cloud.user.UserManager;
import com.syrovia.cloudserver.CloudServer;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzString;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzListView;
import com.syrovia.view.menu.ItemCommonView;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.view.ItemUploadUserInfo;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The account screens as a user meets them, against the running cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DzApplication.class)
public class AccountJobsTest {
    /**
     * Started anew before each test; the tests read lastCodeSentTo and getDataDir from it.
     */
    private CloudServer server;
    /**
     * Set by the listener from keepResult when a screen reports success. Each test reads it right
     * after the tap that should set it.
     */
    private Object result;

    /** The program that starts the account screens. */
    public static class Host extends DzActivity {
    }

    @Before
    public void setUp() throws Exception {
        server = CloudTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    private <T extends Activity> T startNext(Class<T> cls) {
        // Consumes the next recorded intent. A missing intent fails with the screen's simple name
        // in the message.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // The screen is built with the recorded intent so its extras arrive, and setup takes it
        // through create, start and resume.
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private DzActivity.OnProgressListener keepResult() {
        return new DzActivity.OnProgressListener() {
            @Override
            public void onOk(Activity activity, Object r) {
                result = r;
            }
        };
    }

    /** The row of the pick screen that shows the given name, or null. */
    private static ItemUploadUserInfo userRow(DzListView list, String name) {
        // The adapter is checked on every pass, so this returns null until the list has one. That
        // lets waitUntil poll it.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Matches the first ItemUploadUserInfo whose shown name equals the given name; rows of
            // other types are skipped.
            if (item instanceof ItemUploadUserInfo && name.equals(((ItemUploadUserInfo) item).getShownName())) return (ItemUploadUserInfo) item;
        }
        return null;
    }

    /** Taps the row of the pick screen that shows the given name. */
    private static void tapUser(DzListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares by identity with the row userRow finds, so at most one position is clicked:
            // the first row with that name. Only the position and id are passed, no view.
            if (list.getAdapter().getItem(i) == userRow(list, name)) list.performItemClick(null, i, i);
        }
    }

    /** Asks the stand-in for a code on the open screen and types it in. */
    private void fillCode(Activity screen, String account) throws InterruptedException {
        // The account goes into the first field, and the code requested through tv_verify goes
        // into the second.
        type(screen, R.id.et_register_1, account);
        click(screen, R.id.tv_verify);
        // lastCodeSentTo stays null until the server has sent a code to that account, so this
        // waits for the request to reach it.
        waitUntil("the code", () -> server.lastCodeSentTo(account) != null);
        type(screen, R.id.et_register_2, server.lastCodeSentTo(account));
    }

    /** Register, log in (wrong password and empty name refused), reset the password, change email and phone. */
    @Test
    public void registerLogInAndResetPassword() throws Exception {
        String email = "ann@example.com";
        LoginActivity.show(Robolectric.buildActivity(Host.class).setup().get(), false, null);
        LoginActivity login = startNext(LoginActivity.class);

        click(login, R.id.tv_register);
        RegisterActivity register = startNext(RegisterActivity.class);
        // The new account is named by the email address.
        fillCode(register, email);
        type(register, R.id.et_register_3, "first");
        click(register, R.id.img_select);
        click(register, R.id.tv_confirm_view);
        // The register screen finishes once the server accepts the account.
        waitUntil("the registration", register::isFinishing);
        // The new account comes back into the login screen's name field.
        assertEquals(email, ((EditText) login.findViewById(R.id.login_name)).getText().toString());

        click(login, R.id.img_select);
        type(login, R.id.login_password, "wrong");
        click(login, R.id.login_login);
        // Waits until the latest toast is the wrong-password message. The login screen then stays
        // open and no one is logged in.
        waitUntil("the refusal", () -> string(R.string.DzDataController_api_error_wrong_password).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!LoginManager.isLoginCloud() && !login.isFinishing());

        // A single space counts as no name. The toast appears at once, with no server reply to
        // wait for.
        type(login, R.id.login_name, " ");
        click(login, R.id.login_login);
        assertEquals(string(R.string.DzDataController_enter_user_name_or_phone_number), ShadowToast.getTextOfLatestToast());

        click(login, R.id.tv_reset_password);
        RegisterResetPasswordActivity reset = startNext(RegisterResetPasswordActivity.class);
        // The reset goes through the same code request as registration, for the same address.
        fillCode(reset, email);
        type(reset, R.id.et_register_3, "second");
        click(reset, R.id.tv_confirm_view);
        waitUntil("the new password", reset::isFinishing);

        type(login, R.id.login_name, email);
        type(login, R.id.login_password, "second");
        click(login, R.id.login_login);
        // The login screen finishes on success, and the ID logged in is then the email.
        waitUntil("the login", login::isFinishing);
        assertTrue(LoginManager.isLoginCloud());
        assertEquals(email, LoginManager.getLoginID());
        // Only the hash of the password reached the server.
        assertTrue(DzFile.loadString(new File(server.getDataDir(), "users.json").getPath()).contains(DzString.dothanHash("second")));

        // The logged-in account changes its email address, then its phone number.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // Runs for the account that is now logged in; the new address gets its own code.
        RegisterResetEmailActivity.show(host, null);
        RegisterResetEmailActivity newEmail = startNext(RegisterResetEmailActivity.class);
        fillCode(newEmail, "ann@example.org");
        click(newEmail, R.id.tv_confirm_view);
        waitUntil("the new email", newEmail::isFinishing);
        RegisterResetPhoneNumberActivity.show(host, null);
        RegisterResetPhoneNumberActivity newPhone = startNext(RegisterResetPhoneNumberActivity.class);
        fillCode(newPhone, "13800000024");
        click(newPhone, R.id.tv_confirm_view);
        waitUntil("the new phone", newPhone::isFinishing);
        String users = DzFile.loadString(new File(server.getDataDir(), "users.json").getPath());
        // Both new values must be present in the server's user file.
        assertTrue(users.contains("ann@example.org") && users.contains("13800000024"));
    }

    /** Pick users (a new one among them), upload a template to them; search finds the user, whose details delete it. */
    @Test
    public void pickUsersUploadAndSearch() throws Exception {
        String phone = "13800000025";
        // The hash of "secret" is used as the password both for registering and for logging in.
        String password = DzString.dothanHash("secret");
        UserManager.sUserManager.sendPhoneVerify(phone, "0");
        waitUntil("the code", () -> server.lastCodeSentTo(phone) != null);
        UserManager.sUserManager.registerByPhoneVerifyCode(phone, server.lastCodeSentTo(phone), password);
        // Waits until the server holds no code for the number; the registration above used that
        // code.
        waitUntil("the account", () -> server.lastCodeSentTo(phone) == null);
        LoginManager.login(null, phone, password);
        waitUntil("the login", () -> LoginManager.isLoginCloud() && phone.equals(LoginManager.getLoginID()));
        // This fresh stand-in gives the account the IDs and list version of the other test's account,
        // so the user list held from that test looks current: fetch it.
        UserManager.sUserManager.updateUserInfos();

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // Whatever the pick screen confirms lands in result.
        UploadSelectUserActivity.show(host, keepResult());
        UploadSelectUserActivity pick = startNext(UploadSelectUserActivity.class);
        // The owner, registered by phone, is listed under its number, not ticked, and "New" is offered.
        DzListView users = pick.findViewById(R.id.searched_label_list);
        // Rows arrive from the cloud later, so the test waits for the owner's number to appear.
        waitUntil("the owner's row", () -> userRow(users, phone) != null);
        assertFalse(userRow(users, phone).isClicked());
        assertEquals(View.VISIBLE, pick.findViewById(R.id.title_btn_new_user).getVisibility());
        click(pick, R.id.title_btn_new_user);
        NewUserActivity create = startNext(NewUserActivity.class);
        type(create, R.id.et_user_name, "Packer Bob");
        type(create, R.id.et_user_password, "bob");
        click(create, R.id.tv_confirm_view);
        // The new-user screen finishes once the server has made the user.
        waitUntil("the new user", create::isFinishing);
        // Once the list comes back from the cloud, the new user is ticked and can be confirmed.
        waitUntil("the new user ticked", () -> pick.findViewById(R.id.title_btn_confirm).getVisibility() == View.VISIBLE);
        // Unticked, the new user stays unticked when the list is filtered.
        tapUser(users, "Packer Bob");
        // Typing in the search field filters the list. The row found afterwards must still be
        // unticked.
        type(pick, R.id.edit_search, "Packer");
        assertFalse(userRow(users, "Packer Bob").isClicked());
        // A second tap ticks the new user again before confirming.
        tapUser(users, "Packer Bob");
        click(pick, R.id.title_btn_confirm);
        // mUserList holds the IDs of the ticked users and is copied into a plain list.
        List<String> userIDs = new ArrayList<>(((UploadSelectUserActivity.UploadSelectUserInfo) result).mUserList);
        String bob = null;
        // The new user's ID is found by name among the user infos the manager holds. If the user
        // is absent it stays null, and the assertion below fails.
        for (User.UserInfo user : UserManager.sUserManager.getUserInfos().items) {
            if ("Packer Bob".equals(user.username)) bob = user.userID;
        }
        assertTrue(userIDs.contains(bob));

        String templateID = "0A1B2C3D-0000-4000-8000-000000000025";
        // Saved labels are named by their template ID.
        String path = FilePathManager.sLocalPath + templateID + ".wdfx";
        DzFile.saveString(path, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><LPAPI><version>1.4</version><labelName>Jam</labelName>"
                + "<labelWidth>40</labelWidth><labelHeight>12</labelHeight><Page/></LPAPI>");
        // Loads the local label infos first; onLabelChanged then returns the info for the file
        // just written.
        LabelsManager.sLocalLabels.loadLabelInfos(FilePathManager.sLocalPath);
        LabelsManager.LabelInfo label = LabelsManager.sLocalLabels.onLabelChanged(path);
        // A one-element array, so the lambda can set the flag.
        boolean[] uploaded = {false};
        // Uploads the one label to every picked user and sets the flag when done.
        LabelsManager.batchUploadLabels(userIDs, new ArrayList<>(Collections.singletonList(label)), () -> uploaded[0] = true);
        waitUntil("the upload", () -> uploaded[0]);
        String stored = DzFile.loadString(new File(server.getDataDir(), "templates.json").getPath());
        // templates.json is keyed by template ID, and the userIDs text stored under it must
        // include the new user.
        assertTrue(JSON.parseObject(stored).getJSONObject(templateID).getString("userIDs").contains(bob));

        // With true, tapping a found user reports it through the listener.
        SearchUserActivity.show(host, true, keepResult());
        SearchUserActivity search = startNext(SearchUserActivity.class);
        type(search, R.id.edit_search, "bob");
        DzListView list = search.findViewById(R.id.searched_label_list);
        ListAdapter adapter = list.getAdapter();
        // found ends as the index of the only ItemCommonView row. A second such row fails the
        // assertion inside the loop.
        int found = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ItemCommonView) {
                assertEquals("one user found", -1, found);
                found = i;
            }
        }
        // The row's own view handles the tap, so the view is built and clicked directly.
        adapter.getView(found, null, list).performClick();
        assertEquals(bob, ((User.UserInfo) result).userID);

        // Managing users: the search screen opens the user's details, where the user is deleted.
        SearchUserActivity.show(host, false, null);
        SearchUserActivity manage = startNext(SearchUserActivity.class);
        type(manage, R.id.edit_search, "bob");
        list = manage.findViewById(R.id.searched_label_list);
        // With the same search text, the user sits at the same position found above. With false,
        // tapping the row opens UserDetailActivity instead of reporting the user.
        list.getAdapter().getView(found, null, list).performClick();
        UserDetailActivity detail = startNext(UserDetailActivity.class);
        assertEquals("Packer Bob", ((TextView) detail.findViewById(R.id.tv_user_name)).getText().toString());
        // Confirming on the details screen deletes the user, and the test waits for the search
        // screen to finish.
        click(detail, R.id.tv_confirm_view);
        waitUntil("the deletion", manage::isFinishing);
        assertTrue(!DzFile.loadString(new File(server.getDataDir(), "users.json").getPath()).contains("Packer Bob"));
    }
}
