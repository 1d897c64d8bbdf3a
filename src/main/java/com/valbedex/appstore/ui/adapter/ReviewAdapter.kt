package com.valbedex.appstore.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.valbedex.appstore.R
import com.valbedex.appstore.data.api.ApiClient
import com.valbedex.appstore.data.api.DeleteReviewRequest
import com.valbedex.appstore.data.model.Review
import com.valbedex.appstore.util.DeviceIdHelper
import com.valbedex.appstore.util.NetworkUtils
import com.valbedex.appstore.util.UserSession
import kotlinx.coroutines.launch

/**
 * Reviews with the publisher's replies. The signed-in user's own review can be deleted, after
 * which onReviewDeleted reloads the page.
 */
class ReviewAdapter(
    private val reviews: List<Review>,
    private val appId: Int,
    private val activity: AppCompatActivity,
    private val onReviewDeleted: () -> Unit
) : RecyclerView.Adapter<ReviewAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val username: TextView = view.findViewById(R.id.review_username)
        val rating: RatingBar = view.findViewById(R.id.review_rating)
        val comment: TextView = view.findViewById(R.id.review_comment)
        val date: TextView = view.findViewById(R.id.review_date)
        val replyContainer: View = view.findViewById(R.id.reply_container)
        val replyPublisherName: TextView = view.findViewById(R.id.reply_publisher_name)
        val replyText: TextView = view.findViewById(R.id.reply_text)
        val replyDate: TextView = view.findViewById(R.id.reply_date)
        val deleteButton: ImageButton = view.findViewById(R.id.btn_delete_review)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_review, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val review = reviews[position]
        holder.username.text = review.username ?: activity.getString(R.string.anonymous_user)
        holder.rating.rating = review.rating.toFloat()
        holder.comment.text = review.comment?.takeIf { it.isNotBlank() } ?: activity.getString(R.string.review_no_comment)
        holder.date.text = review.created_at
        val reply = review.reply
        holder.replyContainer.visibility = if (reply != null) View.VISIBLE else View.GONE
        if (reply != null) {
            holder.replyPublisherName.text = reply.publisher_name ?: activity.getString(R.string.publisher)
            holder.replyText.text = reply.reply_text
            holder.replyDate.text = reply.reply_updated ?: reply.reply_date
        }
        val userId = UserSession.getUserId(activity)
        val isOwn = userId != null && review.user_id == userId
        holder.deleteButton.visibility = if (isOwn) View.VISIBLE else View.GONE
        holder.deleteButton.setOnClickListener { if (userId != null) deleteReview(userId) }
    }

    private fun deleteReview(userId: Int) {
        val deviceId = DeviceIdHelper.getDeviceId(activity)
        activity.lifecycleScope.launch {
            try {
                val response = ApiClient.service.deleteReview(request = DeleteReviewRequest(appId, userId, deviceId))
                if (response.isSuccessful && response.body()?.success == true) {
                    onReviewDeleted()
                } else {
                    Toast.makeText(activity, response.body()?.error ?: activity.getString(R.string.toast_generic_error, ""), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                NetworkUtils.handleNetworkError(activity, e)
            }
        }
    }

    override fun getItemCount() = reviews.size
}
