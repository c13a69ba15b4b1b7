/*
 * Lists the parts of a finished split by file name; onCreate needs an ArrayList of Video1 under
 * the "videoList" extra, and the cast throws where that extra is missing.
 */
package com.jalvivex.splitvideoforwhatsapp.activities

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.jalvivex.splitvideoforwhatsapp.R
import com.jalvivex.splitvideoforwhatsapp.model.Video1

@Suppress("DEPRECATION", "UNCHECKED_CAST")
class ResultActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)
        // The parts that HomeActivity split, one row each, by file name.
        val videoList = intent.getSerializableExtra("videoList") as ArrayList<Video1>
        // Rows hold only the names; each part's path stays in the intent's Video1 list.
        findViewById<ListView>(R.id.lv_parts).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, videoList.map { it.name })
    }
}
