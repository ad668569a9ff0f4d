/*
 * Robolectric tests that drive the create-task share flow from start to finish. Each test writes
 * the stores JSON through JsSide and launches ShareOptionActivity with an ACTION_SEND intent. It
 * then taps the create-task button and builds CreateTaskActivity from the intent the chooser
 * started. Helpers open the project and section pickers from the task screen, tap a row and hand
 * the picker's result back with receiveResult. Done is then tapped and the task JSON that reached
 * FakeApi's server is read back. The stores object is rebuilt in setUp, so a test must make edits
 * such as rememberLastChoice or removing authToken before open writes them.
 */
package me.lordenia.virtualspace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import me.lordenia.virtualspace.FakeApi;
import me.lordenia.virtualspace.R;
import me.lordenia.virtualspace.launcher.JsSide;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class CreateTaskActivityTest {
  /**
   * JSON body the fake server returns for section lists: two sections under data[].attributes. Row
   * 1 of the section picker is therefore the one whose id is s-202, which later tests expect as
   * section_id.
   */
  private static final String SECTIONS = "{\"data\":[{\"attributes\":{\"id\":\"s-201\",\"name\":\"Ideas\"}},"
      + "{\"attributes\":{\"id\":\"s-202\",\"name\":\"Review\"}}]}";
  /**
   * A fresh fake server for each test, closed in tearDown.
   */
  private FakeApi api;
  /**
   * Store contents keyed by store name, for example "virtuslspace.android.Production". Tests
   * change this object and open() writes it to the app.
   */
  private JSONObject stores;

  @Before
  public void setUp() throws Exception {
    api = new FakeApi();
    // Set before any picker opens. A test may replace it, for example with an empty data array, to
    // reach the not-found state.
    api.sections = SECTIONS;
    stores = JsSide.stores();
  }

  @After
  public void tearDown() throws Exception {
    api.close();
  }

  /** The share as Android delivers it, through the chooser's "create task". */
  private Activity open(Intent share) throws Exception {
    // Writing happens at open time, so store edits made after setUp but before open reach the
    // screen, and later edits do not.
    JsSide.write(RuntimeEnvironment.getApplication(), stores);
    // setAction changes the given intent and returns it, so the chooser gets the share with
    // ACTION_SEND and the caller's type and extras.
    Activity chooser = Robolectric.buildActivity(ShareOptionActivity.class, share.setAction(Intent.ACTION_SEND)).setup().get();
    chooser.findViewById(R.id.btnShareProject).performClick();
    // getNextStartedActivity pops the intent the chooser started, so CreateTaskActivity is built
    // with the extras the chooser forwarded.
    return Robolectric.buildActivity(CreateTaskActivity.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
  }

  private Activity openText() throws Exception {
    // The text holds a URL between other words so the description can be checked for a link span
    // that covers only the URL.
    return open(new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Plan https://example.org/spec today"));
  }

  /** Starts the picker behind a button of the task screen. */
  private Activity startPicker(Activity task, int button) throws Exception {
    task.findViewById(button).performClick();
    // Peeked rather than popped, so the request stays queued for choose(), which pops it to pair
    // the picker's result with it.
    Intent request = shadowOf(task).peekNextStartedActivityForResult().intent;
    // The picker class comes from the request's component, so one helper serves both the project
    // and the section picker.
    Class<? extends Activity> type = Class.forName(request.getComponent().getClassName()).asSubclass(Activity.class);
    Activity picker = Robolectric.buildActivity(type, request).setup().get();
    RecyclerView list = picker.findViewById(R.id.recylerview);
    // Returns once rows are laid out, an error toast has appeared, or the picker's own not-found
    // label is visible. The label id depends on which picker was started.
    JsSide.waitFor(() -> list.getChildCount() > 0 || ShadowToast.getLatestToast() != null
        || picker.findViewById(type == SelectSectionActivity.class ? R.id.tvSectionNotFound : R.id.tvProjectNotFound).getVisibility() == View.VISIBLE);
    return picker;
  }

  /** Taps a view of the picker and hands its result back to the task screen. */
  private void choose(Activity task, Activity picker, View tapped) {
    tapped.performClick();
    // A row tap must set a result and finish the picker, which is what receiveResult then
    // delivers.
    assertTrue(picker.isFinishing());
    ShadowActivity.IntentForResult request = shadowOf(task).getNextStartedActivityForResult();
    // Delivers the picker's result code and intent to the task screen's onActivityResult against
    // the request it was started with, as Android would on return.
    shadowOf(task).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
  }

  private void chooseRow(Activity task, int button, int row) throws Exception {
    Activity picker = startPicker(task, button);
    choose(task, picker, ((RecyclerView) picker.findViewById(R.id.recylerview)).getChildAt(row));
  }

  private static String rowName(Activity picker, int row) {
    RecyclerView list = picker.findViewById(R.id.recylerview);
    // getChildAt indexes laid-out child views, so the asked row must be on screen.
    return ((TextView) list.getChildAt(row).findViewById(R.id.tvName)).getText().toString();
  }

  private static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /** Types a title, taps Done and gives the task that reached the server. */
  private JSONObject done(Activity task, int requests) throws Exception {
    // The baseline makes the request count relative. After a section fetch, for example,
    // done(task, 1) takes request before + 1 and not request 1.
    int before = api.server.getRequestCount();
    ((EditText) task.findViewById(R.id.etTitle)).setText("Write the spec");
    task.findViewById(R.id.done).performClick();
    // requests is how many requests the tap should cause, for example 3 for a file share: presign,
    // upload, then the task.
    RecordedRequest sent = api.take(before + requests);
    assertEquals("/api/v2/tasks", sent.getPath());
    assertEquals("Bearer token-of-ana", sent.getHeader("Authorization"));
    // The screen finishes only after the server answers, so the test waits for that before
    // asserting it.
    JsSide.waitFor(task::isFinishing);
    assertTrue(task.isFinishing());
    // The created task is sent wrapped under a "task" key.
    return new JSONObject(sent.getBody().readUtf8()).getJSONObject("task");
  }

  /** The last project and section, as an earlier created task leaves them. */
  private void rememberLastChoice() throws Exception {
    // Both values are JSON strings stored inside the store. A screen opened afterwards shows them
    // as the chosen project and section.
    stores.getJSONObject("virtuslspace.android.Production")
        .put("lastProject", "{\"id\":\"p-design\",\"name\":\"Design\",\"avatar\":\"\"}")
        .put("lastSection", "{\"id\":\"s-202\",\"name\":\"Review\"}");
  }

  @Test
  public void textShareBecomesTask() throws Exception {
    Activity task = openText();
    CharSequence description = ((TextView) task.findViewById(R.id.etDesc)).getText();
    assertTrue(description.toString().startsWith("Plan https://example.org/spec today"));
    // The first URLSpan holds only the link, not the words around it.
    assertEquals("https://example.org/spec", ((Spanned) description).getSpans(0, description.length(), URLSpan.class)[0].getURL());

    // Project row 1 is Design and section row 1 is Review from SECTIONS, as the next two
    // assertions confirm.
    chooseRow(task, R.id.btnSelectProject, 1);
    chooseRow(task, R.id.btnSelectSection, 1);
    assertEquals("Design", text(task, R.id.tvProjectSelected));
    assertEquals("Review", text(task, R.id.tvSectionSelected));

    JSONObject sent = done(task, 1);
    assertEquals("Write the spec", sent.getString("title"));
    assertTrue(sent.getString("description").startsWith("Plan https://example.org/spec today"));
    assertEquals("p-design", sent.getString("project_id"));
    assertEquals("s-202", sent.getString("section_id"));
    // A text share sends an empty attachments array.
    assertEquals(0, sent.getJSONArray("attachments").length());
  }

  @Test
  public void projectPickerListsTheStoresAndSearches() throws Exception {
    Activity picker = startPicker(openText(), R.id.btnSelectProject);
    // Four projects come from the stores, with General first and Archive last.
    assertEquals(4, ((RecyclerView) picker.findViewById(R.id.recylerview)).getAdapter().getItemCount());
    assertEquals("General", rowName(picker, 0));
    assertEquals("Archive", rowName(picker, 3));

    ((EditText) picker.findViewById(R.id.etSearch)).setText("app");
    JsSide.waitFor(() -> true);
    // Only one project name contains "app", so the filtered list has a single row, and tapping it
    // returns that project.
    assertEquals(1, ((RecyclerView) picker.findViewById(R.id.recylerview)).getAdapter().getItemCount());
    ((RecyclerView) picker.findViewById(R.id.recylerview)).getChildAt(0).performClick();
    Intent result = shadowOf(picker).getResultIntent();
    assertEquals("p-mobile", result.getStringExtra("id"));
    assertEquals("Mobile app", result.getStringExtra("name"));
    // A project without an avatar comes back with an empty string, not a missing extra.
    assertEquals("", result.getStringExtra("avatar"));
  }

  @Test
  public void sectionPickerListsSearchesAndReturnsASection() throws Exception {
    Activity task = openText();
    chooseRow(task, R.id.btnSelectProject, 1);
    Activity picker = startPicker(task, R.id.btnSelectSection);
    // The section list is fetched per project, with the chosen project's id in the path.
    assertEquals("/api/v1/projects/p-design/sections", api.take(1).getPath());
    assertEquals("Ideas", rowName(picker, 0));

    ((EditText) picker.findViewById(R.id.etSearch)).setText("rev");
    JsSide.waitFor(() -> true);
    assertEquals(1, ((RecyclerView) picker.findViewById(R.id.recylerview)).getAdapter().getItemCount());
    ((RecyclerView) picker.findViewById(R.id.recylerview)).getChildAt(0).performClick();
    assertEquals("s-202", shadowOf(picker).getResultIntent().getStringExtra("id"));
    assertEquals("Review", shadowOf(picker).getResultIntent().getStringExtra("name"));
  }

  @Test
  public void sectionPickerShowsNotFoundAndErrors() throws Exception {
    Activity task = openText();
    // Row 3 is the last project. The empty data array that follows makes its section picker show
    // the not-found label.
    chooseRow(task, R.id.btnSelectProject, 3);
    api.sections = "{\"data\":[]}";
    Activity empty = startPicker(task, R.id.btnSelectSection);
    assertEquals(View.VISIBLE, empty.findViewById(R.id.tvSectionNotFound).getVisibility());

    // From here the server answers 500.
    api.status = 500;
    // Pops the first picker's pending request, so the next startPicker peeks the new one and not
    // the stale one.
    shadowOf(task).getNextStartedActivityForResult();
    startPicker(task, R.id.btnSelectSection);
    // The failed section fetch shows the HTTP status line as a toast.
    assertEquals("500 Server Error", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void myProjectUsesTheUsersOwnSections() throws Exception {
    Activity task = openText();
    Activity projects = startPicker(task, R.id.btnSelectProject);
    // The my-project entry is a separate container above the list rows, not a row of it.
    choose(task, projects, projects.findViewById(R.id.containerMyProject));
    assertEquals("My Project", text(task, R.id.tvProjectSelected));
    chooseRow(task, R.id.btnSelectSection, 0);
    // The user's own project reads sections from the my_tasks menu, and the task is sent with
    // project_id "my".
    assertEquals("/api/v1/sections?menu=my_tasks", api.take(1).getPath());
    assertEquals("my", done(task, 1).getString("project_id"));
  }

  @Test
  public void doneChecksTitleProjectAndSection() throws Exception {
    Activity task = openText();
    // Done checks title, then project, then section, with one toast for each, and sends nothing
    // until all three are set.
    task.findViewById(R.id.done).performClick();
    assertEquals("Please put your task title", ShadowToast.getTextOfLatestToast());
    ((EditText) task.findViewById(R.id.etTitle)).setText("Write the spec");
    task.findViewById(R.id.done).performClick();
    assertEquals("Please select project", ShadowToast.getTextOfLatestToast());
    chooseRow(task, R.id.btnSelectProject, 0);
    task.findViewById(R.id.done).performClick();
    assertEquals("Please select section", ShadowToast.getTextOfLatestToast());
    assertEquals(0, api.server.getRequestCount());
  }

  @Test
  public void anotherProjectClearsTheChosenSection() throws Exception {
    // A restored Design/Review choice is in place. Picking row 0, a different project, clears the
    // restored section, so Done stops at the section check.
    rememberLastChoice();
    Activity task = openText();
    chooseRow(task, R.id.btnSelectProject, 0);
    ((EditText) task.findViewById(R.id.etTitle)).setText("Write the spec");
    task.findViewById(R.id.done).performClick();
    assertEquals("Please select section", ShadowToast.getTextOfLatestToast());
    assertEquals(0, api.server.getRequestCount());
  }

  @Test
  public void theLastChoiceIsRestored() throws Exception {
    rememberLastChoice();
    Activity task = openText();
    // The restored choice shows on open without any picker being used.
    assertEquals("Design", text(task, R.id.tvProjectSelected));
    assertEquals("Review", text(task, R.id.tvSectionSelected));
    assertEquals("s-202", done(task, 1).getString("section_id"));
  }

  @Test
  public void fileShareUploadsAndAttaches() throws Exception {
    rememberLastChoice();
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
    Files.write(file.toPath(), "frames".getBytes());
    Activity task = open(new Intent().setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
    assertEquals("clip.mp4", text(task, R.id.tvNameFile));

    // Three requests: presign, upload of the bytes, then the task that carries the uploaded file
    // as its attachment.
    JSONObject attachment = done(task, 3).getJSONArray("attachments").getJSONObject(0);
    assertEquals("/presign?filename=clip.mp4", api.taken.get(0).getPath());
    assertTrue(api.taken.get(1).getBody().readUtf8().contains("frames"));
    assertEquals("clip.mp4", attachment.getString("name"));
    assertEquals("video", attachment.getString("type"));
    assertEquals("clip.mp4", attachment.getString("uri"));
  }

  @Test
  public void withoutLoginTheScreenEndsAtTheToast() throws Exception {
    // Removing the token before open makes the app see no login.
    stores.getJSONObject("virtuslspace.android.Production").remove("authToken");
    Activity task = open(new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
    assertEquals("Login first please", ShadowToast.getTextOfLatestToast());
    assertTrue(task.isFinishing());
    // The description stays without the shared text because the screen ends at the login check.
    assertFalse(((TextView) task.findViewById(R.id.etDesc)).getText().toString().contains("hi"));
  }

  /** Ticks the first row's own box, then narrows the list so that another item takes that row. */
  private static void tickThenSearch(Activity picker, String search) throws Exception {
    RecyclerView list = picker.findViewById(R.id.recylerview);
    CheckBox box = list.getChildAt(0).findViewById(R.id.checkbox);
    box.performClick();
    assertTrue(box.isChecked());
    ((EditText) picker.findViewById(R.id.etSearch)).setText(search);
    JsSide.waitFor(() -> true);
    assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
    ((EditText) picker.findViewById(R.id.etSearch)).setText("");
    JsSide.waitFor(() -> true);
    assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
  }

  @Test
  public void pickerRowsShowTheirOwnTick() throws Exception {
    Activity task = openText();
    tickThenSearch(startPicker(task, R.id.btnSelectProject), "app");
    // The section picker needs a chosen project, so a project row is picked before it opens.
    chooseRow(task, R.id.btnSelectProject, 1);
    tickThenSearch(startPicker(task, R.id.btnSelectSection), "rev");
  }

  @Test
  public void rejectedRequestsCreateNoTask() throws Exception {
    rememberLastChoice();
    // Every request is now rejected with 401. The task POST fails, its status line is shown, and
    // the screen stays open.
    api.status = 401;
    Activity task = openText();
    ((EditText) task.findViewById(R.id.etTitle)).setText("Write the spec");
    task.findViewById(R.id.done).performClick();
    assertEquals("/api/v2/tasks", api.take(1).getPath());
    JsSide.waitFor(() -> ShadowToast.getLatestToast() != null);
    assertEquals("401 Client Error", ShadowToast.getTextOfLatestToast());
    assertFalse(task.isFinishing());

    // A rejected upload stops before the task.
    api.status = 403;
    api.failing = "/";
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
    Files.write(file.toPath(), "frames".getBytes());
    Activity withFile = open(new Intent().setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
    ((EditText) withFile.findViewById(R.id.etTitle)).setText("Write the spec");
    withFile.findViewById(R.id.done).performClick();
    // Three requests in all so far: the rejected task POST above, then presign and upload.
    api.take(3);
    JsSide.waitFor(() -> "403 Client Error".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("403 Client Error", ShadowToast.getTextOfLatestToast());
    // The count stays at 3 after the 403 toast, so no task request follows the rejected upload.
    assertEquals(3, api.server.getRequestCount());
    assertFalse(withFile.isFinishing());
  }
}
