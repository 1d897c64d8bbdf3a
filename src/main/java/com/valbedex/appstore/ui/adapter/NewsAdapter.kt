/*
 * Binds blog posts into feed rows showing publisher avatar and name, title, date, an optional
 * image, and a body whose web addresses become tappable. Images are loaded with Glide. Tapping the
 * publisher opens PublisherActivity, and tapping the image opens ImageActivity. Body links are
 * found with a regex and wrapped in spans: addresses on the fixed domain or its subdomains open in
 * WebViewActivity, and all others go to LeaveConfirmActivity. The list is replaced wholesale
 * through updatePosts.
 */
package com.valbedex.appstore.ui.adapter

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.valbedex.appstore.ImageActivity
import com.valbedex.appstore.LeaveConfirmActivity
import com.valbedex.appstore.PublisherActivity
import com.valbedex.appstore.R
import com.valbedex.appstore.WebViewActivity
import com.valbedex.appstore.data.model.BlogPost

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

class NewsAdapter(private var posts: List<BlogPost>) : 
    RecyclerView.Adapter<NewsAdapter.PostViewHolder>() {

    private val urlPattern: Pattern = Pattern.compile(
        "(https?://[^\\s]+)"
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_news_post, parent, false)
        return PostViewHolder(view)
    }

    override fun onBindViewHolder(holder: PostViewHolder, position: Int) {
        val post = posts[position]
        
        holder.publisherName.text = post.publisherName
        holder.postTitle.text = post.title
        // LinkMovementMethod is what lets taps reach the ClickableSpans built by
        // makeClickableLinks; without it the links are drawn but do nothing.
        holder.postContent.movementMethod = LinkMovementMethod.getInstance()
        holder.postContent.text = makeClickableLinks(holder.postContent.context, post.content)
        holder.postDate.text = formatDate(post.createdAt)
        
        // Обработчик клика на аватар и имя издателя - открывает страницу издателя
        val publisherClickListener = View.OnClickListener {
            holder.itemView.context.let { context ->
                PublisherActivity.start(context, post.publisherId)
            }
        }
        holder.publisherAvatar.setOnClickListener(publisherClickListener)
        holder.publisherName.setOnClickListener(publisherClickListener)
        
        if (!post.publisherAvatar.isNullOrBlank()) {
            holder.publisherAvatar.visibility = View.VISIBLE
            // The tint is cleared before loading because a recycled holder may still carry the
            // white filter applied to the placeholder in the other branch.
            holder.publisherAvatar.clearColorFilter()
            Glide.with(holder.itemView.context)
                .load(post.publisherAvatar)
                .circleCrop()
                .into(holder.publisherAvatar)
        } else {
            // Заглушка издателя по умолчанию
            Glide.with(holder.itemView.context).clear(holder.publisherAvatar)
            // The clear call above cancels any pending Glide load left from this holder's previous
            // post, so that load cannot overwrite the placeholder icon.
            holder.publisherAvatar.setImageResource(R.drawable.ic_account)
            holder.publisherAvatar.setColorFilter(android.graphics.Color.WHITE)
        }
        
        if (!post.imageUrl.isNullOrBlank()) {
            holder.postImageContainer.visibility = View.VISIBLE
            Glide.with(holder.itemView.context)
                .load(post.imageUrl)
                .into(holder.postImage)
            
            holder.postImage.setOnClickListener {
                holder.itemView.context.let { context ->
                    ImageActivity.start(context, post.imageUrl)
                }
            }
        } else {
            holder.postImageContainer.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int = posts.size

    /**
     * Swaps in the new list and redraws every row, with no per-item diff.
     */
    fun updatePosts(newPosts: List<BlogPost>) {
        posts = newPosts
        notifyDataSetChanged()
    }

    /**
     * Rewrites a yyyy-MM-dd HH:mm:ss timestamp as dd.MM.yyyy HH:mm, dropping the seconds. Input
     * that fails to parse is returned unchanged through the catch.
     */
    private fun formatDate(dateString: String): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val outputFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
            val date = inputFormat.parse(dateString)
            outputFormat.format(date ?: Date())
        } catch (e: Exception) {
            dateString
        }
    }

    /**
     * Wraps each regex match in its own ClickableSpan covering exactly that match. The context
     * passed in is the text view's, and each span uses it to start its target activity.
     */
    private fun makeClickableLinks(context: Context, text: String): SpannableString {
        val spannable = SpannableString(text)
        val matcher = urlPattern.matcher(text)

        while (matcher.find()) {
            matcher.group(1)?.let { url ->
                // Проверяем без учёта регистра, ведёт ли ссылка на наш домен
                val isInternal = isInternalUrl(url)
                spannable.setSpan(
                    object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            // isInternal was computed once when the span was built, not on each
                            // click.
                            if (isInternal) {
                                val title = context.getString(R.string.app_name)
                                WebViewActivity.start(context, url, title)
                            } else {
                                // Для внешних ссылок показываем LeaveConfirmActivity
                                LeaveConfirmActivity.start(context, url)
                            }
                        }

                        // Links are drawn white, underlined and faux-bold, overriding the text
                        // view's own link colour.
                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = android.graphics.Color.WHITE
                            ds.isUnderlineText = true
                            ds.isFakeBoldText = true
                        }
                    },
                    matcher.start(),
                    matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        return spannable
    }

    /**
     * Returns true only when the address parses as a URI whose lower-cased host equals the fixed
     * domain or ends with a dot followed by it. A malformed address or one without a host gives
     * false. A host that merely ends with the domain's letters, without the preceding dot, does
     * not match.
     */
    private fun isInternalUrl(url: String): Boolean {
        val host = try {
            URI(url).host
        } catch (e: Exception) {
            null
        }?.lowercase() ?: return false
        return host == "shopfront.example" || host.endsWith(".shopfront.example")
    }

    /**
     * All child views are looked up once when the holder is created, so binding only sets values
     * on cached references.
     */
    class PostViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val publisherAvatar: ImageView = view.findViewById(R.id.publisher_avatar)
        val publisherName: TextView = view.findViewById(R.id.publisher_name)
        val postDate: TextView = view.findViewById(R.id.post_date)
        val postTitle: TextView = view.findViewById(R.id.post_title)
        val postContent: TextView = view.findViewById(R.id.post_content)
        val postImage: ImageView = view.findViewById(R.id.post_image)
        val postImageContainer: View = view.findViewById(R.id.post_image_container)
    }
}
