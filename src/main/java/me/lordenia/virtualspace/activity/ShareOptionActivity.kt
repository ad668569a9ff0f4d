/*
 * Acts as a share-target chooser shown as a bottom panel. It forwards an incoming share's action,
 * MIME type, text and stream Uri to either a chat-share screen or a task-creation screen, then
 * finishes itself. Whether the app is in the foreground is sampled once at creation. That value
 * decides whether the next screen replaces the existing task, and it is also passed along as an
 * extra.
 */
package me.lordenia.virtualspace.activity

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import me.lordenia.virtualspace.R

class ShareOptionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Checked before super.onCreate and captured once, so both click handlers use the same
        // value even if the task state later changes.
        val isInForeground = isAppInForeground(applicationContext)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_option)

        val action: String? = intent.action
        val type: String? = intent.type

        val sharedText: String? = getIntent().getStringExtra(Intent.EXTRA_TEXT)
        // Null when the share carries no stream, and forwarded as null in that case.
        val sharedUri: Uri? = getIntent().getParcelableExtra(Intent.EXTRA_STREAM)

        var btnShareChat = findViewById<LinearLayout>(R.id.btnShareChat)
        var btnShareProject = findViewById<LinearLayout>(R.id.btnShareProject)
        var btnCancel = findViewById<TextView>(R.id.cancel_button)


        btnShareChat.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@ShareOptionActivity, ShareActivity::class.java)
                // When the app was not in front, CLEAR_TASK together with NEW_TASK starts
                // ShareActivity in a fresh task, removing any existing task for it.
                if (!isInForeground){
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                intent.putExtra("action", action)
                intent.putExtra("type", type)
                intent.putExtra("sharedText", sharedText)
                intent.putExtra("sharedUri", sharedUri)
                intent.putExtra("isAppInForeground", isInForeground)
                startActivity(intent)
                finish()
            }
        })

        btnShareProject.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Same forwarding as the chat button, but opens CreateTaskActivity.
                val intent = Intent(this@ShareOptionActivity, CreateTaskActivity::class.java)
                if (!isInForeground){
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                intent.putExtra("action", action)
                intent.putExtra("type", type)
                intent.putExtra("sharedText", sharedText)
                intent.putExtra("sharedUri", sharedUri)
                intent.putExtra("isAppInForeground", isInForeground)
                startActivity(intent)
                finish()
            }
        })


        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })


        // Show as a full-width panel at the bottom without dimming what is behind it.
        getWindow()
            .setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        val window = getWindow()
        val wlp = window.getAttributes()

        wlp.gravity = Gravity.BOTTOM
        // Clears only the dim bit by AND-ing with its inverse, leaving every other window flag as
        // it was.
        wlp.flags = wlp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
        window.setAttributes(wlp)

    }

    /**
     * Returns true only when the first entry from getRunningTasks has a top activity in this app's
     * package, and false for a null or empty list.
     */
    fun isAppInForeground(ctx: Context): Boolean {
        val am = ctx.applicationContext.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val tasks = am.getRunningTasks(Int.MAX_VALUE)
        if (tasks != null && tasks.size > 0) {
            val topActivity = tasks[0].topActivity
            if (topActivity!!.packageName.contentEquals(ctx.applicationContext.packageName)) {
                return true
            }
        }
        return false
    }
}
