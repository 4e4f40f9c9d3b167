/*
 * Tests the community tab's feeds, following, search, the image viewer and publishing. The picker
 * path works in three steps: the app's picker request is captured, a content provider is
 * registered, and that provider serves PNGs downloaded from the stub server. The result then goes
 * back with their URIs. Every test first logs in and waits for the first post of the default feed.
 */
package com.norsalix.PixelFans

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CommunityTest : AppTestBase() {
    /**
     * The first post the stub server returns for the default feed; seeing it means the feed has
     * loaded.
     */
    private val catPost = "今天画了一只睡觉的猫咪，像素风格真治愈！"

    private fun openCommunity() {
        loggedIn()
        launch()
        tap("社区")
        waitForText(catPost)
    }

    /** The media provider behind the photo picker's URIs: each picked image is a PNG file. */
    class PickedImages : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        /**
         * Maps a URI back to the cache file named by its last segment and opens it read-only. An
         * unknown name makes ParcelFileDescriptor.open throw.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** Answers the photo picker the app opened with [count] images, as the system picker would. */
    private fun pickImages(count: Int) {
        Robolectric.setupContentProvider(PickedImages::class.java, "media")
        val png = URL("${server.baseUrl}/img/picked.png").readBytes()
        val uris = (1..count).map { n ->
            val name = "picked_${System.nanoTime()}_$n.png"
            // Each image gets its own file, named from the clock and its number, so repeated picks
            // in one test do not overwrite each other.
            File(context.cacheDir, name).writeBytes(png)
            Uri.parse("content://media/picker/0/images/$name")
        }
        // The first URI makes the ClipData and the rest are added as items; with count 9 the clip
        // holds nine items.
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            // Makes sure the activity the app last started for a result is the system photo
            // picker, before answering it.
            assertEquals(MediaStore.ACTION_PICK_IMAGES, request.intent.action)
            // Delivers RESULT_OK with the URIs in clipData to that same request, as a multi-select
            // pick returns them.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        }
    }

    @Test
    fun eachFeedShowsItsPosts() {
        openCommunity()
        tap("最新")
        // A post that appears only in the "最新" feed, so seeing it proves the feed switched.
        waitForText("有人想看雪山系列的续作吗？")
        tap("关注")
        waitForText("暂无动态")
    }

    @Test
    fun followAnAuthorThenUnfollow() {
        openCommunity()
        // the feed tab "关注" comes first on screen, then the posts' follow buttons
        tap("关注", index = 1)
        waitForToast("关注成功")
        waitForText("已关注")
        tap("关注")
        waitForText("周末去海边写生，收获满满")
        tap("已关注")
        waitForToast("取关成功")
    }

    @Test
    fun searchFindsPostsOrNone() {
        openCommunity()
        typeInto("搜索动态", "雪山")
        tap("搜索")
        // The cat post vanishing shows the search results have replaced the feed.
        waitUntil { !shows(catPost) }
        waitForText("有人想看雪山系列的续作吗？")
        tapIcon("清除搜索")
        typeInto("搜索动态", "没有这种帖子")
        tap("搜索")
        waitForText("暂无动态")
    }

    @Test
    fun openAnImageAndSaveIt() {
        openCommunity()
        tapIcon("动态图")
        // A page counter for the first of two images shows the viewer opened.
        waitForText("1/2")
        longPressIcon("帖子大图")
        tap("保存到相册")
        waitForToast("已保存到相册")
        // The last insert the content resolver recorded, which the save writes to MediaStore.
        val saved = shadowOf(context.contentResolver).insertStatements.last().contentValues
        assertEquals("image/png", saved.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertTrue(saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith(".png"))
    }

    @Test
    fun publishAPostWithTwoImages() {
        openCommunity()
        tapIcon("发布动态")
        typeInto("分享你的像素作品…", "第一次发帖：两张新画")
        tapIcon("添加图片")
        pickImages(2)
        // The remove icon shows only on an added image, so this waits for the pick to reach the
        // editor.
        waitUntil { showsIcon("移除") }
        tap("发布")
        waitForToast("发布成功")
        waitForText("第一次发帖：两张新画")
        tapIcon("动态图")
        waitForText("1/2")
    }

    @Test
    fun aTenthImageIsRefused() {
        openCommunity()
        tapIcon("发布动态")
        tapIcon("添加图片")
        // Nine images fill the limit that the toast below names.
        pickImages(9)
        waitUntil { showsIcon("移除") }
        // The add button sits after the images, so the row is scrolled to its end to reach it.
        scrollRowToEnd()
        tapIcon("添加图片")
        waitForToast("最多添加 9 张图片")
    }
}
