/*
 * Shows up to five tab buttons for a tab container feature and hosts the selected child feature's
 * fragment in a content area next to them. newInstance packs the container and its children into
 * the arguments. onCreateView reads them back, sorts the children, places the nav bar at the top
 * or bottom, styles the buttons and binds each visible button to a child. onActivityCreated adds
 * the initial child's fragment once, and later button clicks swap the content through
 * showChildFeature. selectedChildIndex is shared by these steps and is kept across recreation
 * through onSaveInstanceState.
 */
package com.quavaren.wallaby

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.android.volley.toolbox.ImageLoader
import com.quavaren.volley.VolleyProvider
import com.quavaren.wallaby.databinding.FragmentTabContainerBinding
import com.quavaren.wallaby.databinding.ItemTabButtonBinding
import com.quavaren.wallaby.ext.applyConstraintLayoutParams
import com.quavaren.wallaby.feature.Feature
import com.quavaren.wallaby.feature.FeatureSupportInterface
import com.quavaren.wallaby.feature.FeatureWithNav
import com.quavaren.wallaby.feature.TabContainer

class TabContainerFragment : Fragment(), FeatureWithNav {

    /**
     * Bindings for the five tab buttons in layout order; a position here is a button index, which
     * differs from the child index by one when the first child is hidden.
     */
    private lateinit var buttons: List<ItemTabButtonBinding>

    private lateinit var imageLoader: ImageLoader

    /**
     * Child at the feature's initialChildIndex in the sorted list; it stays null when that index
     * is past the end, and then onActivityCreated adds no content.
     */
    private var initialChild: Feature? = null

    /**
     * Index in the sorted children of the child whose tab is selected, kept for a new view and in
     * the saved state; -1 until the view first takes the initial index.
     */
    private var selectedChildIndex = -1

    private lateinit var featureSupport: FeatureSupportInterface

    private lateinit var eventTracker: EventTrackerInterface

    /**
     * The host context must implement all three interfaces; any missing one makes a cast here
     * throw ClassCastException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        imageLoader = (context as VolleyProvider).imageLoader
        featureSupport = context as FeatureSupportInterface
        eventTracker = context as EventTrackerInterface
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Both arguments are set by newInstance, so a fragment built any other way fails here.
        val feature: TabContainer = arguments?.getParcelable(KEY_FEATURE)
            ?: throw IllegalArgumentException("missing args")
        val children: List<Feature> = arguments?.getParcelableArrayList(KEY_CONTENTS)
            ?: throw IllegalArgumentException("missing args")
        // Sorting gives buttons the order from Feature's comparison rather than the order passed
        // to newInstance.
        val sortedChildren = children.sorted()
        val binding = FragmentTabContainerBinding.inflate(inflater, container, false)

        buttons = listOf(
            binding.tabContainerButton1,
            binding.tabContainerButton2,
            binding.tabContainerButton3,
            binding.tabContainerButton4,
            binding.tabContainerButton5
        )

        // Converts the configured height to pixels, truncating; for example 56 at density 2.0
        // gives 112, and 0 means no configured height.
        var navHeight = (feature.navHeight * resources.displayMetrics.density).toInt()
        // For a top nav, the bottom guideline drops to 0 so content reaches the bottom edge, and
        // the top guideline takes the nav height.
        if (feature.isNavAtTop) {
            binding.tabContainerGuidelineBottom.applyConstraintLayoutParams {
                // Without a configured height, keep the layout's default bottom nav height
                if (navHeight == 0) {
                    navHeight = guideEnd
                }
                guideEnd = 0
            }
            binding.tabContainerGuidelineTop.applyConstraintLayoutParams {
                guideBegin = navHeight
            }
            buttons.forEach {
                it.root.applyConstraintLayoutParams(SWITCH_NAV_TO_TOP)
            }
            binding.tabContainerNavBackground.applyConstraintLayoutParams(
                SWITCH_NAV_TO_TOP
            )
        } else if (navHeight > 0) {
            // With no configured height, the layout's own bottom guideline value stays as it is.
            binding.tabContainerGuidelineBottom.applyConstraintLayoutParams {
                guideEnd = navHeight
            }
        }
        binding.tabContainerNavBackground.setBackgroundColor(feature.navBackgroundColor)

        // Arrow style takes priority over outline, and outline over solid; the arrow points toward
        // the content, so it points down when the nav is at the top.
        val backgroundRes = if (feature.isArrowStyle) {
            if (feature.isNavAtTop) {
                R.drawable.background_tab_arrow_down
            } else {
                R.drawable.background_tab_arrow_up
            }
        } else if (feature.isOutlineStyle) {
            R.drawable.background_tab_outline
        } else if (feature.isBackgroundStyle) {
            R.drawable.background_tab_solid
        } else {
            R.drawable.background_tab_none
        }
        // A single-colour tint list, so the background drawable is tinted the same in every state,
        // selected or not.
        val tintList = ColorStateList.valueOf(feature.navSelectionColor)
        buttons.forEach {
            it.root.setBackgroundResource(backgroundRes)
            it.root.backgroundTintList = tintList
        }

        // Fill scaling crops the image to cover the button, and the other choice fits the whole
        // image inside it.
        if (feature.isImageShown) {
            val scaleType = if (feature.isImageScaleFill) {
                ImageView.ScaleType.CENTER_CROP
            } else {
                ImageView.ScaleType.FIT_CENTER
            }
            buttons.forEach {
                it.imageItemTabButton.scaleType = scaleType
            }
        } else {
            buttons.forEach {
                it.imageItemTabButton.visibility = View.GONE
            }
        }

        if (feature.isTextShown) {
            val textColor = feature.colors.buttonText
            buttons.forEach {
                it.textItemTabButton.setTextColor(textColor)
            }
        } else {
            buttons.forEach {
                it.textItemTabButton.visibility = View.GONE
            }
        }

        // An out-of-range initialChildIndex leaves initialChild null instead of throwing.
        if (sortedChildren.size > feature.initialChildIndex) {
            initialChild = sortedChildren[feature.initialChildIndex]
        }

        // This runs only while the index is still -1. The first creation takes the saved value, or
        // falls back to initialChildIndex when that value is missing or negative. A later view on
        // the same instance keeps the value held in memory.
        if (selectedChildIndex < 0) {
            selectedChildIndex = savedInstanceState?.getInt(KEY_SELECTED_CHILD, -1)?.takeIf { it >= 0 }
                ?: feature.initialChildIndex
        }

        // A hidden first child shifts every button one place along the sorted list. For example,
        // with seven children, buttons 0 to 4 show children 1 to 5 and child 6 gets no button.
        // With three children, buttons 0 and 1 show children 1 and 2, and buttons 2 to 4 are
        // hidden.
        val offset = if (feature.isFirstChildHidden) 1 else 0
        for (index in 4 downTo 0) {
            if (sortedChildren.size > index + offset) {
                val child = sortedChildren[index + offset]
                updateButton(feature, index, child)
                // The selected index counts from the start of the sorted list, including a hidden
                // first child. If it points at that hidden child, no button starts out selected.
                if (selectedChildIndex == index + offset) {
                    buttons[index].root.isSelected = true
                }
            } else {
                buttons[index].root.visibility = View.GONE
            }
        }

        return binding.root
    }

    /**
     * The check skips the add when the child fragment manager already holds a restored content
     * fragment, so recreation does not stack a second one.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (childFragmentManager.findFragmentById(R.id.tabContainerContent) == null) {
            initialChild?.apply {
                val fragment = fragmentForContainer(
                    requireContext(),
                    featureSupport,
                    false
                )
                childFragmentManager.beginTransaction().apply {
                    add(R.id.tabContainerContent, fragment)
                    if (fragment is FeatureWithNav) {
                        // Making the child primary lets back navigation reach its own nested
                        // fragments.
                        setPrimaryNavigationFragment(fragment)
                    }
                }.commit()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreateView on the next creation.
        outState.putInt(KEY_SELECTED_CHILD, selectedChildIndex)
    }

    /**
     * Fills in one button's image and label from its child, and makes a click on an unselected
     * button select only that button and show the child.
     */
    private fun updateButton(featureTab: TabContainer, buttonIndex: Int, childFeature: Feature) {
        if (featureTab.isImageShown) {
            buttons[buttonIndex].imageItemTabButton.setImageUrl(childFeature.image, imageLoader)
            buttons[buttonIndex].imageItemTabButton.contentDescription = childFeature.name
        }
        if (featureTab.isTextShown) {
            buttons[buttonIndex].textItemTabButton.text = childFeature.name
        }
        buttons[buttonIndex].root.setOnClickListener { view ->
            if (!view.isSelected) {
                buttons.forEachIndexed { index, button ->
                    button.root.isSelected = index == buttonIndex
                }
                // Converts the button position back to a sorted-list index; with a hidden first
                // child, button 2 stores 3.
                selectedChildIndex = buttonIndex + if (featureTab.isFirstChildHidden) 1 else 0
                showChildFeature(childFeature)
            }
        }
    }

    private fun showChildFeature(feature: Feature) {
        // When not resumed, no transaction is made.
        if (!isResumed) {
            return
        }

        val fragment = feature.fragmentForContainer(
            requireContext(),
            featureSupport,
            false
        )

        childFragmentManager.beginTransaction().apply {
            // Replace removes the current content fragment before adding the new one.
            replace(R.id.tabContainerContent, fragment)
            if (fragment is FeatureWithNav) {
                setPrimaryNavigationFragment(fragment)
            }
        }.commit()
    }

    companion object {

        private const val KEY_FEATURE = "com.quavaren.wallaby.FEATURE"
        private const val KEY_CONTENTS = "com.quavaren.wallaby.CONTENTS"
        private const val KEY_SELECTED_CHILD = "com.quavaren.wallaby.SELECTED_CHILD"

        // Moves a nav view from the bottom of the layout to the top
        private val SWITCH_NAV_TO_TOP: ConstraintLayout.LayoutParams.() -> Unit = {
            topToBottom = ConstraintLayout.LayoutParams.UNSET
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToTop = R.id.tabContainerGuidelineTop
        }

        /**
         * The contents are copied into an ArrayList because Bundle stores parcelable lists only as
         * ArrayList.
         */
        @JvmStatic
        fun newInstance(
            feature: TabContainer,
            contents: List<Feature>
        ): TabContainerFragment = TabContainerFragment().apply {
            arguments = Bundle(2).apply {
                putParcelable(KEY_FEATURE, feature)
                putParcelableArrayList(KEY_CONTENTS, ArrayList(contents))
            }
        }
    }

}
