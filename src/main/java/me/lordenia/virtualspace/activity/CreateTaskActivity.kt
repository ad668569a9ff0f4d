/*
 * Lets the user create a task, optionally attaching a file or text that another app shared through
 * the launching intent. On create it reads the stored auth token, fills the form from the shared
 * content and from the last project and section saved in MMKV, and wires buttons that open project
 * and section pickers whose replies come back through two result launchers. Pressing done checks
 * the title, project and section, then either creates the task directly or first gets a presigned
 * upload, sends the file to it, and creates the task with the uploaded key. Every network call
 * goes through request, which routes each reply by a filter string, so the steps chain as
 * GET_PRESIGN, UPLOAD_AWS, CREATE_TASK.
 */
package me.lordenia.virtualspace.activity

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.pubnub.api.PubNubException
import com.tencent.mmkv.MMKV

import java.io.File

import me.lordenia.virtualspace.R
import me.lordenia.virtualspace.api.ApiClient
import me.lordenia.virtualspace.api.ApiInterface
import me.lordenia.virtualspace.helper.FileHelper
import me.lordenia.virtualspace.helper.Util
import me.lordenia.virtualspace.model.CreateTaskRequest
import me.lordenia.virtualspace.model.PresignResponse
import me.lordenia.virtualspace.model.Project
import me.lordenia.virtualspace.model.Section

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateTaskActivity : ComponentActivity() {
    private var userToken: String? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * Holds the presign reply between the GET_PRESIGN and UPLOAD_AWS steps; its fields become the
     * upload form parts and its key becomes the attachment id.
     */
    var presign: PresignResponse? = null
    /**
     * Set by the pickers or by setLastProject; onDone refuses to submit while either selection is
     * null, and createTask then reads both with !!.
     */
    var projectSelected: Project? = null
    var sectionSelected: Section? = null
    var mmkv: MMKV? = null;

    /**
     * Fields and views change only on RESULT_OK, so backing out of the picker keeps the current
     * project and section.
     */
    private val intentLauncherProject: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val projectId = result.data?.getStringExtra("id")
                val projectName = result.data?.getStringExtra("name")
                val avatar = result.data?.getStringExtra("avatar")

                val original = findViewById<TextView>(R.id.tvProject);
                val selectedView = findViewById<TextView>(R.id.tvProjectSelected);
                val sectionView = findViewById<TextView>(R.id.tvSection);
                val sectionViewSelected = findViewById<TextView>(R.id.tvSectionSelected);

                original.visibility = View.GONE;
                selectedView.visibility = View.VISIBLE;

                // An empty id stands for the personal project, stored with the fixed id "my" and
                // an empty avatar; any other value, a missing id included, takes the first branch,
                // where the !! need all three extras.
                if (projectId != "") {
                    this.projectSelected = Project(projectId!!, projectName!!, avatar!!);
                    selectedView.text = projectName;
                } else {
                    selectedView.text = "My Project";
                    this.projectSelected = Project("my", "My Project", "");
                }

                // Picking a project resets the section row and the chosen section, since a section
                // belongs to one project.
                this.sectionSelected = null;
                sectionView.visibility = View.VISIBLE;
                sectionViewSelected.visibility = View.GONE;
                sectionViewSelected.text = "";
                sectionView.setTextColor(ContextCompat.getColor(baseContext, R.color.primary))
            }
        }

    /**
     * Only the section changes here; the chosen project stays, and both extras must be present on
     * RESULT_OK for the !! to pass.
     */
    private val intentLauncherSection: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val sectionId = result.data?.getStringExtra("id");
                val sectionName = result.data?.getStringExtra("name");

                this.sectionSelected = Section(sectionId!!, sectionName!!);

                val original = findViewById<TextView>(R.id.tvSection);
                val selectedView = findViewById<TextView>(R.id.tvSectionSelected);

                original.visibility = View.GONE;
                selectedView.visibility = View.VISIBLE;
                selectedView.text = sectionName;
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_task)

        // MMKV must be initialized before any instance is opened, so this runs before the instance
        // is fetched.
        MMKV.initialize(this)
        this.mmkv = Util.getInstanceMMKV(applicationContext, "virtuslspace.android.Production")

        // The token read here is sent as a Bearer header on the presign and create calls.
        this.userToken = this.mmkv!!.decodeString("authToken");
        // finish() does not return from onCreate, so the setup ends here rather than running on a
        // closed MMKV instance.
        if(this.userToken == null) {
            Toast.makeText(applicationContext, "Login first please", Toast.LENGTH_LONG).show()

            this.mmkv!!.close()
            finish()
            return
        }

        // Asks for write storage with request code 1 when it is not granted; setup goes on without
        // waiting for the answer.
        checkPermission()

        val cancel = findViewById<TextView>(R.id.cancel_button);
        val btnProject = findViewById<LinearLayout>(R.id.btnSelectProject);
        val btnSection = findViewById<LinearLayout>(R.id.btnSelectSection);
        val done = findViewById<TextView>(R.id.done);

        cancel.setOnClickListener {
            finish()
        }
        done.setOnClickListener {
            onDone()
        }

        btnProject.setOnClickListener {
            val intent = Intent(this, SelectProjectActivity::class.java)
            intentLauncherProject.launch(intent)
        }

        // With no project chosen yet, the section picker opens without a projectId extra.
        btnSection.setOnClickListener {
            val intent = Intent(this, SelectSectionActivity::class.java);
            if (this.projectSelected != null) {
                intent.putExtra("projectId", this.projectSelected!!.id);
            }
            intentLauncherSection.launch(intent);
        }

        // setNameFile fills realPath and attachmentAttr, which onDone and the upload step read
        // later.
        setNameFile();
        setLastProject();
    }

    /**
     * Restores the last choice only when both keys exist; each stored value is parsed as a JSON
     * object, and a missing field makes getString throw a JSONException.
     */
    private fun setLastProject() {
        if (this.mmkv!!.containsKey("lastProject") && this.mmkv!!.containsKey("lastSection")) {
            val jsonProject = this.mmkv!!.decodeString("lastProject");
            val objectProject = JSONObject(jsonProject!!);
            val id = objectProject.getString("id");
            val name = objectProject.getString("name");
            val avatar = objectProject.getString("avatar");
            this.projectSelected = Project(id, name, avatar);

            val jsonSection = this.mmkv!!.decodeString("lastSection");
            val objectSection = JSONObject(jsonSection!!);
            val sId = objectSection.getString("id");
            val sName = objectSection.getString("name");
            this.sectionSelected = Section(sId, sName);

            val original = findViewById<TextView>(R.id.tvProject);
            val selectedView = findViewById<TextView>(R.id.tvProjectSelected);
            val sectionView = findViewById<TextView>(R.id.tvSection);
            val sectionViewSelected = findViewById<TextView>(R.id.tvSectionSelected);

            original.visibility = View.GONE;
            selectedView.visibility = View.VISIBLE;

            selectedView.text = this.projectSelected!!.name;

            sectionView.visibility = View.GONE;
            sectionViewSelected.visibility = View.VISIBLE;
            sectionViewSelected.text = this.sectionSelected!!.name;
            // Restoring fills both rows at once, so the section row shows its selected text just
            // as after a fresh pick.
            sectionView.setTextColor(ContextCompat.getColor(baseContext, R.color.primary))

        }
    }

    private fun checkPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1
            )
        }
    }

    /**
     * Checks run in order title, project, section; the first one that fails shows a toast and
     * stops, so nothing is sent.
     */
    private fun onDone() {
        val etTitle = findViewById<TextView>(R.id.etTitle)
        if (etTitle.text.toString() == "") {
            Toast.makeText(this, "Please put your task title", Toast.LENGTH_LONG).show()
            return;
        }

        if (this.projectSelected == null) {
            Toast.makeText(this, "Please select project", Toast.LENGTH_LONG).show()
            return;
        }

        if (this.sectionSelected == null) {
            Toast.makeText(this, "Please select section", Toast.LENGTH_LONG).show()
            return;
        }

        // A shared Uri selects the upload path; without one the task is created with no
        // attachment.
        val sharedUri: Uri? = intent.getParcelableExtra("sharedUri")

        if (sharedUri != null) {
            // The name is the last path segment, e.g. "/storage/emulated/0/Download/report.pdf"
            // gives "report.pdf", and is passed to the presign call.
            val fileName: String = realPath.split("/").last();

            val apiService = ApiClient.getClient("https://api.taskhub.example/")!!
                .create(ApiInterface::class.java)

            val call = apiService.presign(
                "Bearer ${this.userToken}",
                fileName
            )

            // Each step dismisses the dialog in onSuccessRequest or onFailureRequest, then shows a
            // new one for the next call.
            showProgressDialog()
            request(call, "GET_PRESIGN");
        } else {
            createTask("");
        }
    }

    /**
     * Enqueues the call asynchronously and hands the outcome to onSuccessRequest or
     * onFailureRequest with the same filter, which picks the next step.
     */
    fun request(call: Call<ResponseBody>, filter: String?) {
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                try {
                    // An error status is a failure, so the steps after it do not run.
                    if (!response.isSuccessful) {
                        onFailureRequest("${response.code()} ${response.message()}", filter)

                        return
                    }

                    // A successful reply with no body still advances the chain, passing an empty
                    // string.
                    if (response.body() == null) {
                        onSuccessRequest("", filter)

                        return
                    }

                    // The body bytes are decoded with the platform default charset; an error while
                    // reading lands in the catch and is reported as a failure.
                    val str = String(response.body()!!.bytes())
                    onSuccessRequest(str, filter)
                } catch (e: Exception) {
                    e.printStackTrace()
                    onFailureRequest(e.message, filter)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                onFailureRequest(t.message, filter)
            }
        })
    }

    /**
     * Dismisses the dialog first, then acts by filter; a null or unknown filter only dismisses.
     */
    @Throws(PubNubException::class)
    fun onSuccessRequest(jsonString: String?, filter: String?){
        dismissProgressDialog()

        when(filter) {
            "GET_PRESIGN" -> {
                val gson = Gson()
                // The presign url becomes the base URL of a separate client used only for the
                // upload.
                this.presign = gson.fromJson(jsonString, PresignResponse::class.java)

                val apiService = ApiClient.getClient(this.presign!!.url)!!
                    .create(ApiInterface::class.java)

                // Each presigned field goes as a text/plain part, with the file last, typed by the
                // "type" extra; realPath must already hold the path set in setNameFile.
                val call = apiService.uploadAws(
                    this.presign!!.fields.key.toRequestBody("text/plain".toMediaTypeOrNull()),
                    this.presign!!.fields.policy.toRequestBody("text/plain".toMediaTypeOrNull()),
                    this.presign!!.fields.serverSideEncryption.toRequestBody("text/plain".toMediaTypeOrNull()),
                    this.presign!!.fields.credential.toRequestBody("text/plain".toMediaTypeOrNull()),
                    this.presign!!.fields.algorithm.toRequestBody("text/plain".toMediaTypeOrNull()),
                    this.presign!!.fields.date.toRequestBody("text/plain".toMediaTypeOrNull()),
                    this.presign!!.fields.signature.toRequestBody("text/plain".toMediaTypeOrNull()),
                    File(realPath).asRequestBody(intent.getStringExtra("type")!!.toMediaTypeOrNull())
                )

                showProgressDialog()
                request(call, "UPLOAD_AWS");
            }
            "UPLOAD_AWS" -> {
                // The last segment of the key becomes the file id, e.g. a key
                // "uploads/abc/report.pdf" yields "report.pdf".
                val key = this.presign!!.fields.key.split("/")

                createTask(key.last());
            }
            "CREATE_TASK" -> {
                // After the task is created, this activity and those below it in the same task are
                // finished.
                finishAffinity()
            }
        }
    }

    /**
     * The chain stops at the failed step; pressing done again starts over from the first call.
     */
    fun onFailureRequest(message: String?, filter: String?) {
        dismissProgressDialog()

        Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Each call builds a new dialog and overwrites the field, so dismissProgressDialog reaches
     * only the latest one.
     */
    fun showProgressDialog() {
        this.progressDialog = ProgressDialog(this)
        this.progressDialog?.isIndeterminate = true
        this.progressDialog?.setMessage("Loading...")
        this.progressDialog?.show()
    }

    fun dismissProgressDialog() {
        if (this.progressDialog != null && this.progressDialog!!.isShowing) {
            this.progressDialog!!.dismiss()
        }
    }

    /**
     * Stays empty when no file was shared.
     */
    private var realPath: String = "";
    /**
     * setNameFile fills its name and type; createTask adds the uri only when an uploaded file id
     * exists.
     */
    private var attachmentAttr = CreateTaskRequest.AttachmentAttr();
    private fun setNameFile() {
        val sharedUri: Uri? = intent.getParcelableExtra("sharedUri")
        if (sharedUri != null) {
            realPath = FileHelper.getRealPathFromURI(sharedUri.toString(), applicationContext)
            val nameFile: String = realPath.split("/").last();
            val tvNameFile =findViewById<TextView>(R.id.tvNameFile)
            tvNameFile.text = nameFile;

            val stringType = intent.getStringExtra("type")!!
            // The MIME prefix picks the category, e.g. "image/png" gives "image" and
            // "application/pdf" falls through to "docs".
            val type = if (stringType.startsWith("image/")) {
                "image";
            } else if (stringType.startsWith("video/")) {
                "video";
            } else if (stringType.startsWith("audio/")) {
                "audio";
            } else {
                "docs";
            }

            attachmentAttr.name = nameFile
            attachmentAttr.type = type
        }else {
            // With no shared file, any shared text fills the description with its web URLs made
            // clickable.
            val sharedText = intent.getStringExtra("sharedText");
            val etDesc = findViewById<TextView>(R.id.etDesc)
            etDesc.text = sharedText
            etDesc.setMovementMethod(LinkMovementMethod.getInstance());
            val spannable: Spannable = SpannableString(sharedText);
            Linkify.addLinks(spannable, Linkify.WEB_URLS);

            // A zero-width space is appended after the linkified text, so the description ends
            // with one invisible character after any link.
            val appendedText = TextUtils.concat(spannable, "\u200B");
            etDesc.setText(appendedText);
        }
    }

    /**
     * An empty fileId means no attachment, so the attachments list is sent empty.
     */
    private fun createTask(fileId: String) {
        val etTitle = findViewById<TextView>(R.id.etTitle)
        val etDesc = findViewById<TextView>(R.id.etDesc)
        val attachments: MutableList<CreateTaskRequest.AttachmentAttr> = mutableListOf<CreateTaskRequest.AttachmentAttr>();

        if (fileId != "") {
            attachmentAttr.uri = fileId;
            attachments.add(attachmentAttr);
        }

        val projectId = this.projectSelected!!.id;
        val sectionId = this.sectionSelected!!.id;

        val gson = Gson()
        // The chosen project and section are saved as JSON before the request, so setLastProject
        // preselects them next time even if creation then fails.
        this.mmkv = Util.getInstanceMMKV(applicationContext, "virtuslspace.android.Production")
        this.mmkv?.encode("lastProject", gson.toJson(this.projectSelected));
        this.mmkv?.encode("lastSection", gson.toJson(this.sectionSelected));

        val taskRequest = CreateTaskRequest(
            CreateTaskRequest.Task(
                etTitle.text.toString(),
                etDesc.text.toString(),
                projectId,
                sectionId,
                attachments
            )
        )

        val apiService = ApiClient.getClient("https://api.taskhub.example/")!!
            .create(ApiInterface::class.java)
        val call = apiService.createTask(
            "Bearer ${this.userToken}",
            taskRequest
        )

        showProgressDialog();

        // The MMKV instance is closed once the last choice is saved.
        this.mmkv!!.close()
        request(call, "CREATE_TASK");
    }

    /**
     * The extra defaults to true, so a launch without it never kills the process.
     */
    override fun onDestroy() {
        // If the app is not in the foreground, kill the process
        if (!intent.getBooleanExtra("isAppInForeground", true)) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        super.onDestroy()
    }
}
