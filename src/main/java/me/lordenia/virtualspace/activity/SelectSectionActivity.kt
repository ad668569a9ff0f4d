/*
 * Lets the user pick a section and hands back its id and name as the activity result. onCreate
 * reads the saved auth token and sends an asynchronous request for the section list. The request
 * goes to the "my" endpoint or to a project-specific one, chosen by the "projectId" extra. The
 * reply flows through request and onSuccessRequest into prepareList, which parses the JSON, fills
 * the RecyclerView and only then attaches the search listener. That listener uses the lateinit
 * adapter, so it must not be attached before the adapter exists.
 */
package me.lordenia.virtualspace.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.pubnub.api.PubNubException
import com.tencent.mmkv.MMKV
import kotlin.text.Charsets
import me.lordenia.virtualspace.R
import me.lordenia.virtualspace.adapter.SectionAdapter
import me.lordenia.virtualspace.api.ApiClient
import me.lordenia.virtualspace.api.ApiInterface
import me.lordenia.virtualspace.helper.Util
import me.lordenia.virtualspace.model.GetSectionsResponse
import me.lordenia.virtualspace.model.Section
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelectSectionActivity : AppCompatActivity() {
    lateinit var adapter: SectionAdapter
    private var userToken: String? = null
    /**
     * Rows are appended per parsed reply and never cleared, and click positions index into this
     * list.
     */
    var list = ArrayList<Section>()
    lateinit var mmkv:MMKV

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_section)


        var btnCancel = findViewById<TextView>(R.id.cancel_button)
        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        MMKV.initialize(this)

        mmkv = Util.getInstanceMMKV(applicationContext, "virtuslspace.android.Production")
        userToken = mmkv.decodeString("authToken")
        mmkv.close()



        // Kotlin's nullable equals makes a missing extra take the else branch, so null is passed
        // as the project id.
        val projectId: String? = getIntent().getStringExtra("projectId")
        val apiInterface = ApiClient.getClient("https://api.taskhub.example/").create(
            ApiInterface::class.java
        )


        if (projectId.equals("my")){
            val call = apiInterface.getSectionListByMyProject( "Bearer " + userToken)
            request(call, "GET_SECTIONS")
        }else{
            val call = apiInterface.getSectionList( "Bearer " + userToken, projectId)
            request(call, "GET_SECTIONS")
        }

    }

    private fun prepareList(jsonString: String?) {
        // Parse errors thrown here happen inside request's try block, so they end up as a failure
        // toast rather than a crash.
        val getSectionsResponse: GetSectionsResponse = Gson().fromJson(jsonString, GetSectionsResponse::class.java)


        // With no data array, nothing is shown, the empty-state view keeps its layout default, and
        // no search listener is attached.
        if (getSectionsResponse.data!=null){
            for (data in getSectionsResponse.data!!){


                // Both attributes and name are asserted non-null, so one incomplete entry aborts
                // the whole list through the exception path.
                var section = Section(data.attributes!!.id, data.attributes!!.name!!)
                list.add(section)
            }

            val recyclerView = findViewById<RecyclerView>(R.id.recylerview)
            var tvSectionNotFound = findViewById<TextView>(R.id.tvSectionNotFound)

            // For example, a reply with zero sections hides nothing and shows the "not found" text
            // over an empty list.
            if (list.size>0){
                tvSectionNotFound.visibility = View.GONE
            }else{
                tvSectionNotFound.visibility = View.VISIBLE
            }

            recyclerView.layoutManager = LinearLayoutManager(this)
            adapter = SectionAdapter(this, list)
            adapter.setClickListener(object : SectionAdapter.ItemClickListener {
                override fun onItemClick(view: View?, position: Int) {
                    val intent = Intent()
                    // The clicked position is looked up in the unfiltered list and returned with
                    // RESULT_OK to the caller.
                    intent.putExtra("id", list[position].id)
                    intent.putExtra("name", list[position].name)
                    setResult(RESULT_OK, intent)
                    finish()
                }
            })
            recyclerView.adapter = adapter
            // Registered last because onTextChanged calls adapter.filter, which needs the adapter
            // assigned above.
            onSearch()
        }

    }

    private fun onSearch() {
        findViewById<EditText>(R.id.etSearch).addTextChangedListener(
            object : TextWatcher {
                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    adapter.filter(s.toString())
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun afterTextChanged(s: Editable) {}
            })
    }

    /**
     * Enqueues the call asynchronously and tags each outcome with type, so one callback path can
     * serve different requests.
     */
    fun request(call: Call<ResponseBody?>, type: String?) {
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                try {
                    // A non-2xx reply is shown by its status; an empty 2xx body reaches
                    // prepareList as an empty string.
                    if (!response.isSuccessful) {
                        onFailureRequest("${response.code()} ${response.message()}", type)
                    } else if (response.body() == null) {
                        onSuccessRequest("", type)
                    } else {
                        val jsonString = response.body()!!.bytes().toString(Charsets.UTF_8)
                        onSuccessRequest(jsonString, type)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any exception here, including parsing in prepareList, is reported with its
                    // message instead of propagating.
                    onFailureRequest(e.message, type)
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                onFailureRequest(t.message, type)
            }
        })
    }

    @Throws(PubNubException::class)
    fun onSuccessRequest(result: String?, type: String?) {
        if (type != null) {
            when (type) {
                "GET_SECTIONS" -> {
                    prepareList(result)
                }
            }
        }
    }

    fun onFailureRequest(result: String?, type: String?) {
        // The type is not used, and the message (status line or exception text) is shown as a long
        // toast.
        Toast.makeText(applicationContext, result, Toast.LENGTH_LONG).show()
    }

}
