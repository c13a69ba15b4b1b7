package com.jalvivex.splitvideoforwhatsapp.model

import java.io.Serializable

/** One part of a split video, by file name and path; it travels to ResultActivity in an Intent. */
class Video1(val name: String, val path: String) : Serializable
