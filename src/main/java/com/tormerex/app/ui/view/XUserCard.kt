/*
 * A card showing a person's name, details, avatar, and an optional icon, badge and switch,
 * inflated from view_xusercard and laid out right to left. XAttributes values from XML set the
 * first content once in init, and the public setters change it later. The update methods fill the
 * card from a Delivery2DTO's transporter, driver or requester, and show or hide the whole card.
 * Images load through Glide into the avatar view, and a placeholder resource is shown when no URL
 * is given. The switch reports user toggles through the callback stored by setOnCheckChanged.
 */
package com.tormerex.app.ui.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.imageview.ShapeableImageView
import com.tormerex.app.R
import com.tormerex.app.data.dto.delivery.Delivery2DTO
import com.tormerex.app.utils.GeneralUtil

class XUserCard @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : CardView(context, attrs, defStyle) {
    private val title: TextView
    private val subTitle: TextView
    private val image: ImageView
    private val icon: XFontIcon
    private val badge: TextView
    private val switchView: Switch
    /**
     * Bound to the same id as image, so resizing user_image in init also resizes the view that
     * Glide loads into.
     */
    private val user_image: ShapeableImageView
    /**
     * Drawable that setImage shows when no URL is given; x_placeholder_image in XML or
     * setPlaceholderImage replaces it.
     */
    private var placeholderRes: Int = R.drawable.default_image

    /**
     * Called with the new checked state and this card; stays null until setOnCheckChanged is
     * called, and a null value means toggles are ignored.
     */
    private var onCheckChanged: ((Boolean, XUserCard) -> Unit)? = null
    init {
        LayoutInflater.from(context).inflate(R.layout.view_xusercard, this, true)
        title = findViewById(R.id.user_name)
        subTitle = findViewById(R.id.user_details)
        image = findViewById(R.id.user_image)
        icon = findViewById(R.id.icon_left)
        badge = findViewById(R.id.icon_left_text)
        switchView = findViewById(R.id.customSwitch)
        user_image = findViewById(R.id.user_image)
        // Forces right-to-left order of the children whatever the device locale.
        layoutDirection = LAYOUT_DIRECTION_RTL // RTL
        clipChildren = false
        clipToPadding = false



        // Without XML attributes the card keeps its inflated defaults: no image is loaded and
        // placeholderRes stays default_image.
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.XAttributes, 0, 0)
            title.text = typedArray.getString(R.styleable.XAttributes_x_title) ?: ""

            subTitle.text = typedArray.getString(R.styleable.XAttributes_x_sub_title) ?: ""
            // An empty subtitle is removed from layout rather than left as a blank line.
            if (subTitle.text.isNullOrEmpty()) {
                subTitle.visibility = GONE
            } else {
                subTitle.visibility = VISIBLE
            }
            placeholderRes = typedArray.getResourceId(
                R.styleable.XAttributes_x_placeholder_image,
                R.drawable.default_image
            )
            // Runs after placeholderRes is read, so a missing or empty x_image shows the XML
            // placeholder instead of the default.
            setImage(typedArray.getString(R.styleable.XAttributes_x_image))
            val iconName = typedArray.getString(R.styleable.XAttributes_x_icon)
            // The icon and badge only become visible when text is given; otherwise they keep the
            // visibility set in the layout.
            if (iconName != null && iconName.isNotEmpty()) {
                icon.setIcon(iconName)
                icon.visibility = VISIBLE
            }
            val badgeText = typedArray.getString(R.styleable.XAttributes_x_badge)
            if (badgeText != null && badgeText.isNotEmpty()) {
                badge.text = badgeText
                badge.visibility = VISIBLE
            }
            val backgroundColor =
                typedArray.getColor(R.styleable.XAttributes_x_background_color, Color.WHITE)
            setCardBackgroundColor(backgroundColor)
            //x_switch

            if(typedArray.getBoolean(R.styleable.XAttributes_x_switch,false)){
                // Without x_switch the switch keeps its layout visibility and no listener is
                // attached, so setOnCheckChanged then has no effect.
                switchView.visibility= VISIBLE
                // Only react to changes made by the user, not programmatic ones
                switchView.setOnCheckedChangeListener { buttonView, isChecked ->
                    if(buttonView.isPressed) onCheckChanged?.invoke(isChecked,this)
                }
            }
            // A value of 0 selects the compact form, with a 30dp square avatar and a 12sp title;
            // any other value, including the default 1, keeps the layout sizes.
            val size= typedArray.getInt(R.styleable.XAttributes_x_custom_size,1)
            if(size == 0) {
                // At density 2.75, 30dp gives 82.5, which toInt truncates to 82 px.
                val finalSize = dpToPx(30f,context).toInt()
                val params = user_image.layoutParams
                params.width = finalSize // Set the desired width in pixels
                params.height = finalSize // Set the desired height in pixels
                user_image.layoutParams = params // Apply the new layout params
                title.textSize = 12f
            }
            // Recycled only after every attribute has been read, because the array must not be
            // used once recycled.
            typedArray.recycle()
        }

    }
    /**
     * Scales by display density without rounding; for example, 4dp at density 1.5 gives 6.0.
     */
    fun dpToPx(dp: Float, context: Context): Float {
        return dp * context.resources.displayMetrics.density
    }
    /**
     * Changes made here do not reach onCheckChanged, because its listener needs the switch to be
     * pressed.
     */
    fun setChecked(isCheck:Boolean){
        switchView.isChecked=isCheck
    }
    /**
     * Makes the badge visible whatever the text, even an empty string.
     */
    fun setBadge(badge:String){
        this.badge.text=badge
        this.badge.visibility=VISIBLE
    }
    fun isChecked():Boolean{
        return switchView.isChecked
    }


    fun setTitle(title: String) {
        this.title.text = title
    }

    fun setSubTitle(details: String) {
        this.subTitle.text = details
        if (subTitle.text.isNullOrEmpty()) {
            subTitle.visibility = GONE
        } else {
            subTitle.visibility = VISIBLE
        }
    }

    fun setIcon(iconName: String) {
        this.icon.setIcon(iconName)
        this.icon.visibility = VISIBLE
    }

    /**
     * A non-empty URL goes through Glide with center crop, showing placeHolderResource or
     * default_image while loading and errorImage or error_image on failure; this path never reads
     * placeholderRes. A null or empty URL sets placeHolderResource, or else placeholderRes,
     * directly.
     */
    fun setImage(imageUrl: String?, placeHolderResource: Int? = null, errorImage: Int? = null) {
        if (imageUrl != null && imageUrl.isNotEmpty()) {
            Glide.with(context)
                .asDrawable()
                .load(imageUrl)
                .listener(ImageLoadListener())
                .centerCrop()
                .placeholder(placeHolderResource ?: R.drawable.default_image)
                .error(errorImage ?: R.drawable.error_image)
                .into(image)
        } else {
            image.setImageResource(placeHolderResource ?: placeholderRes)
        }
    }

    fun setImageVisible(isVisible: Boolean) {
        image.visibility = if (isVisible) VISIBLE else GONE
    }

    fun setOnCheckChanged(call: (Boolean, XUserCard) -> Unit) {
        onCheckChanged = call
    }

    /**
     * Sets margins, not padding; at density 2.0, 4dp gives 8.5, which rounds down to 8 px, so the
     * margins are 8, 4, 8, 4. The cast throws unless the card already holds MarginLayoutParams, so
     * call this only after the parent has given it layout params.
     */
    fun setPaddingForShadow() {
        // Get the desired padding in pixels (4dp)
        val paddingPixels = (4 * context.resources.displayMetrics.density + 0.5f).toInt()

        // Access the parent's LayoutParams
        val layoutParams = layoutParams as ViewGroup.MarginLayoutParams

        // Set the extra space for the side margins and half of it for top and bottom
        layoutParams.setMargins(paddingPixels, paddingPixels / 2, paddingPixels, paddingPixels / 2)

        // Apply the updated LayoutParams
        this.layoutParams = layoutParams
    }

    /**
     * Returning false from both callbacks lets Glide put the loaded drawable or the error drawable
     * into the target itself.
     */
    private class ImageLoadListener : RequestListener<Drawable?> {
        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable?>,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            // The resource is ready
            return false
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable?>,
            isFirstResource: Boolean
        ): Boolean {
            // Loading failed
            // Handle the error here if needed
            return false
        }
    }

    /**
     * Applies at once only while the image view has no drawable; otherwise it takes effect at the
     * next setImage call without a URL.
     */
    fun setPlaceholderImage(resId: Int) {
        placeholderRes = resId
        // Set the placeholder image if no image is set
        if (image.drawable == null) {
            image.setImageResource(placeholderRes)
        }
    }
    /**
     * Hides the whole card unless a transporter exists and GeneralUtil.isValidId accepts its id; a
     * missing name shows as "_" and a missing detail as "-".
     */
    fun updateTransporter(delivery: Delivery2DTO) {
        if (delivery.transporter != null && GeneralUtil.isValidId(delivery.transporter?.id)) {
            val transporter = delivery.transporter!!
            setTitle(transporter.name ?: "_")
            setSubTitle(transporter.detail ?: "-")
            // avatar_office serves as the placeholder both while loading and when there is no URL.
            setImage(transporter.imageUrl, R.drawable.avatar_office)
            setVisibility(View.VISIBLE)
        } else setVisibility(View.GONE)
    }
    fun updateDriver(delivery: Delivery2DTO) {
        if (delivery.driver != null && GeneralUtil.isValidId(delivery.driver?.id)) {
            val driver = delivery.driver!!
            setTitle(driver.name ?: "_")
            // The badge prefers the mobile number, then the detail text, then an empty string.
            setBadge(driver.mobile ?: driver.detail ?: "")
            setImage(driver.imageUrl, R.drawable.avatar_driver)
            setVisibility(View.VISIBLE)
        } else setVisibility(View.GONE)
    }
    fun updateUser(delivery: Delivery2DTO) {
        // Prefers customer over requestByUser, and the !! throws NullPointerException if both are
        // null. Unlike the other update methods, it leaves the image and the card's visibility
        // unchanged.
        val requesterUser = (delivery.customer ?: delivery.requestByUser)!!
        setTitle(requesterUser.name ?: "_")
        setBadge(requesterUser.mobile ?: requesterUser.detail ?: "")
    }
}
