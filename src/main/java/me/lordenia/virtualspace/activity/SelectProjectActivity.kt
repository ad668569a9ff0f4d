/*
 * Shows the projects kept in an MMKV store and hands the chosen one back to the calling activity
 * as a result. onCreate reads three JSON strings, and getProject turns each into Project objects
 * appended to one shared list. prepareList then binds that list to the RecyclerView, and onSearch
 * sends typed text to the adapter. Both need the list filled first, and onSearch needs the adapter
 * that prepareList creates.
 */
package me.lordenia.virtualspace.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.tencent.mmkv.MMKV

import me.lordenia.virtualspace.R
import me.lordenia.virtualspace.adapter.ProjectAdapter
import me.lordenia.virtualspace.helper.JSONConvertion
import me.lordenia.virtualspace.helper.Util
import me.lordenia.virtualspace.model.Project

class SelectProjectActivity : AppCompatActivity() {
    /**
     * Created in prepareList; onSearch dereferences it, so it must not run before prepareList.
     */
    var adapter: ProjectAdapter? = null
    /**
     * Filled once in onCreate and shared with the adapter; click positions are read from it.
     */
    var list: ArrayList<Project> = ArrayList()
    var mmkv: MMKV? = null

    @SuppressLint("MissingInflatedId", "UseCheckBoxTest")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_project)

        val cancelButton = findViewById<TextView>(R.id.cancel_button)
        cancelButton.setOnClickListener {
            finish()
        }
        val containerMyProject = findViewById<RelativeLayout>(R.id.containerMyProject)
        val checkbox = findViewById<CheckBox>(R.id.checkbox)
        // The checkbox and the container below return the same result: an empty "id" extra with no
        // name or avatar.
        checkbox.setOnClickListener{
            val intent = Intent()
            intent.putExtra("id", "")
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        containerMyProject.setOnClickListener{
            val intent = Intent()
            intent.putExtra("id", "")
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        // MMKV must be initialized before any instance is opened.
        MMKV.initialize(this);
        mmkv = Util.getInstanceMMKV(applicationContext, "projectStore.Production")
        val general = Arguments.fromBundle(JSONConvertion.jsonStringToBundle(mmkv!!.decodeString("general")));
        val channel = Arguments.fromBundle(JSONConvertion.jsonStringToBundle(mmkv!!.decodeString("channel")));
        val person = Arguments.fromBundle(JSONConvertion.jsonStringToBundle(mmkv!!.decodeString("person")));
        // The instance is closed only after all three keys are decoded.
        mmkv!!.close()

        // Groups are appended in the order general, channel, person, which becomes the display
        // order.
        list.addAll(getProject(general))
        list.addAll(getProject(channel))
        list.addAll(getProject(person))
        prepareList()
        onSearch()
    }

    private fun prepareList() {
        val recyclerView = findViewById<RecyclerView>(R.id.recylerview)
        val tvProjectNotFound = findViewById<TextView>(R.id.tvProjectNotFound)

        // Checked once at setup against the unfiltered list, so searching never changes this
        // label.
        if(list.size > 0) {
            tvProjectNotFound.visibility = View.GONE
        } else {
            tvProjectNotFound.visibility = View.VISIBLE
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = ProjectAdapter(this, list)
        adapter!!.setClickListener(object : ProjectAdapter.ItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                val intent = Intent()
                intent.putExtra("id", list[position].id)
                intent.putExtra("name", list[position].name)
                intent.putExtra("avatar", list[position].avatar)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
        recyclerView.adapter = adapter
    }

    private fun onSearch() {
        val etSearch = findViewById<EditText>(R.id.etSearch)
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                // Each change passes the whole current text, not just the edit, to the adapter's
                // filter.
                adapter!!.filter(charSequence.toString())
            }
            override fun afterTextChanged(editable: Editable) {
            }
        })
    }

    /**
     * Walks the "ids" array in order and looks each id up in the "projects" map. It reads "name"
     * and "avatar" from that entry's "attributes". For example, ids ["a","b"] give two Projects, a
     * then b. The name must be present, and a missing avatar becomes "".
     */
    private fun getProject(project: ReadableMap?): ArrayList<Project> {
        val projects = project?.getMap("projects")
        val ids = project?.getArray("ids")
        val arrProject: ArrayList<Project> = arrayListOf()
        if (ids!!.size() > 0) {
            for (i in 0..ids.size() - 1) {
                val id = ids.getString(i)
                val projectDetail = projects?.getMap(id)
                val detail = projectDetail?.getMap("attributes")
                arrProject.add(Project(id, detail?.getString("name")!!, detail?.getString("avatar") ?: ""))
            }
        }
        return arrProject
    }
}
