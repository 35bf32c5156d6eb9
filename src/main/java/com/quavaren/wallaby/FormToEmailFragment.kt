/*
 * Shows a configurable form as a vertical list, keeps each field's current answer in memory and in
 * the "saved_forms" preferences, and on submit turns the answers into a plain-text email handed to
 * an email app chooser. FormAdapter wraps every FormItem in a FormItemAndValue seeded from
 * preferences, and each view holder binds one wrapper and attaches a watcher or listener that
 * writes the user's edits back into it. onSubmitClicked walks that same list of wrappers to
 * validate minimum lengths, save the inputs and build the body. The list always ends with one
 * extra submit row. Calls must run in order: newInstance stores the feature, onAttach reads it and
 * the preferences, and onCreateView depends on both.
 */
package com.quavaren.wallaby

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quavaren.wallaby.databinding.FragmentFormToEmailBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailHeadingBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailInputLongBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailInputShortBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailInputYesNoBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailSpaceBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailSubmitClassicBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailSubmitModernBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailTextBinding
import com.quavaren.wallaby.feature.FormToEmail
import com.talvetix.view.AlertDialogFragment

class FormToEmailFragment : Fragment() {

    /**
     * Read from the arguments in onAttach; every view holder takes its colours and style flags
     * from it, so they must not be created before onAttach.
     */
    private lateinit var feature: FormToEmail
    private lateinit var eventTracker: EventTrackerInterface
    /**
     * Created in onCreateView; onSubmitClicked reads its wrappers, which is only reachable from
     * the submit row that this adapter itself creates.
     */
    private lateinit var formAdapter: FormAdapter
    /**
     * Holds the last submitted value of each input, keyed by the item's key, so fields are filled
     * in again the next time the form is shown.
     */
    private lateinit var sharedPreferences: SharedPreferences

    companion object {
        @JvmStatic
        fun newInstance(feature: FormToEmail) = FormToEmailFragment().apply {
            arguments = Bundle(1).apply {
                putParcelable("com.quavaren.wallaby.FEATURE", feature)
            }
        }

        /**
         * The first state set that matches wins, so the focused entry must come before the empty
         * set, which matches every state. A focused box gets the full colour; any other state gets
         * it at alpha 0xCC (204 of 255).
         */
        private fun modernFocusColorStateList(enabledColor: Int): ColorStateList {
            val states = arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf())
            val colors = intArrayOf(enabledColor, ColorUtils.setAlphaComponent(enabledColor, 0xCC))
            return ColorStateList(states, colors)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        sharedPreferences = context.getSharedPreferences("saved_forms", Context.MODE_PRIVATE)
        // Throws ClassCastException if the hosting context does not implement
        // EventTrackerInterface.
        eventTracker = context as EventTrackerInterface
        // A fragment not made through newInstance has no feature and fails here, before any view
        // is built.
        feature = arguments?.getParcelable<FormToEmail>("com.quavaren.wallaby.FEATURE") ?: throw IllegalArgumentException("missing args")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        FragmentFormToEmailBinding.inflate(inflater, container, false).apply {
            root.setBackgroundColor(feature.colors.background)
            if (feature.showTitle()) {
                textFormToEmailTitle.apply {
                    setBackgroundColor(feature.colors.titleBackground)
                    setTextColor(feature.colors.titleText)
                    text = feature.name
                    // Gravity flags are OR-ed, giving START|BOTTOM or CENTER_HORIZONTAL|BOTTOM.
                    gravity = (if (feature.titleAlignStart()) Gravity.START else Gravity.CENTER_HORIZONTAL) or Gravity.BOTTOM
                }
            } else {
                textFormToEmailTitle.visibility = View.GONE
            }

            // A new adapter rereads values from preferences, which are written only on submit, so
            // a rebuilt view shows the last submitted answers rather than edits that were never
            // submitted.
            formAdapter = FormAdapter(feature.items)
            listFormToEmail.apply {
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
                adapter = formAdapter
            }

            return root
        }
    }

    /**
     * Runs in two passes over the same wrappers: a validation pass that stops at the first short
     * field, then, only if every field passes, a pass that saves values and builds the email body.
     */
    private fun onSubmitClicked() {
        val items = formAdapter.getItems()

        var invalid = false
        for (item in items) {
            val value = item.value
            // Only long and short text inputs with a positive minLength are checked, and a null
            // value counts as length 0. With minLength 3, "ab" fails and "abc" passes; yes/no
            // inputs are never checked.
            if (item.item.isInput && (item.item.isLongInput || item.item.isShortInput) && item.item.minLength > 0 &&
                (value?.length ?: 0) < item.item.minLength) {
                invalid = true
                break
            }
        }

        if (invalid) {
            // While any field is too short, nothing is saved and no email is started.
            AlertDialogFragment.newInstance(R.string.feature_form_to_email_missing_title, R.string.feature_form_to_email_missing_message, false)
                .show(childFragmentManager, "ALERT")
        } else {
            val body = StringBuilder()
            // All preference changes go into one editor and are written together after the loop.
            val edit = sharedPreferences.edit()
            for (item in items) {
                if (item.item.isInput) {
                    // Each input becomes a "key: value" line; an untouched field gives no value.
                    body.append("${item.item.key}: ${item.value ?: ""}\n")

                    val value = item.value
                    // A null or empty value removes the stored key, so a field the user cleared
                    // starts blank next time; any other value is stored under the item's key.
                    if (value == null || (if (value.isEmpty()) edit.remove(item.item.key) else edit.putString(item.item.key, value)) == null) {
                        edit.remove(item.item.key)
                    }
                } else if (item.item.isIncludedInMessage) {
                    if (!item.item.isSpacer) {
                        body.append(item.item.displayText)
                    }
                    body.append("\n")
                }

            }
            // apply() writes in the background, so the saved values are in place before the
            // chooser opens without blocking the click.
            edit.apply()

            // The body is empty only when the form has no inputs and no items included in the
            // message; then no email is started.
            if (body.isNotEmpty()) {
                // ACTION_SENDTO with a bare "mailto:" URI offers only apps that handle email, and
                // the recipients come from EXTRA_EMAIL.
                Intent(Intent.ACTION_SENDTO).also {
                    it.data = Uri.parse("mailto:")
                    it.putExtra(Intent.EXTRA_EMAIL, feature.emailAddresses.split(",").toTypedArray())
                    it.putExtra(Intent.EXTRA_SUBJECT, feature.emailSubject)
                    it.putExtra(Intent.EXTRA_TEXT, body.toString())
                    startActivity(Intent.createChooser(it, getString(R.string.feature_send_email_choose)))
                }
            }
        }
    }

    /**
     * The single place where a field's current value lives: holders write into it and submit reads
     * from it, so an answer survives its row being scrolled off and recycled.
     */
    data class FormItemAndValue(
        val item: FormToEmail.FormItem,
        var value: String?
    )

    inner class FormAdapter(formItems: List<FormToEmail.FormItem>) : RecyclerView.Adapter<FormItemViewHolder>() {

        /**
         * Inputs start from their stored preference value, or null if none is saved; other items
         * carry no value. Two items with the same key read and write the same preference.
         */
        private val items: List<FormItemAndValue> = formItems.map { FormItemAndValue(it, if (it.isInput) sharedPreferences.getString(it.key, null) else null) }

        /**
         * Returns the same list the holders write into, so submit sees every edit made so far.
         */
        fun getItems(): List<FormItemAndValue> = items

        /**
         * viewType is the layout id chosen by getItemViewType, so each case inflates exactly the
         * layout named by its type.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): FormItemViewHolder {
            return when (viewType) {
                R.layout.item_form_to_email_heading -> {
                    val binding = ItemFormToEmailHeadingBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                    HeadingViewHolder(binding)
                }
                R.layout.item_form_to_email_input_long -> {
                    val binding = ItemFormToEmailInputLongBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                    InputLongViewHolder(binding)
                }
                R.layout.item_form_to_email_input_short -> {
                    val binding = ItemFormToEmailInputShortBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                    InputShortViewHolder(binding)
                }
                R.layout.item_form_to_email_input_yes_no -> {
                    val binding = ItemFormToEmailInputYesNoBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                    InputYesNoViewHolder(binding)
                }
                R.layout.item_form_to_email_submit_classic -> {
                    val binding = ItemFormToEmailSubmitClassicBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                    SubmitClassicViewHolder(binding)
                }

                R.layout.item_form_to_email_submit_modern -> {
                    val binding = ItemFormToEmailSubmitModernBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                    SubmitModernViewHolder(binding)
                }

                R.layout.item_form_to_email_text -> {
                    val binding = ItemFormToEmailTextBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                    TextViewHolder(binding)
                }

                else /* R.layout.item_form_to_email_space */ -> {
                    // Any type not matched above gets a spacer.
                    val binding = ItemFormToEmailSpaceBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                    SpaceViewHolder(binding)
                }
            }
        }

        /**
         * One more row than there are items: the last position is the submit button.
         */
        override fun getItemCount(): Int = items.size + 1

        /**
         * Layout ids double as view types. Flags are tested in order (heading, spacer, text,
         * input), so the first true flag decides, and an item with no known flag shows as a
         * spacer.
         */
        override fun getItemViewType(position: Int): Int =
        if (position == items.size) {
            // The submit row's style follows the feature's modern flag, so only one of the two
            // submit layouts is ever used in a given list.
            if (feature.isModernStyle) R.layout.item_form_to_email_submit_modern else R.layout.item_form_to_email_submit_classic
        } else {
            val item = items[position]
            when {
                item.item.isHeading -> R.layout.item_form_to_email_heading
                item.item.isSpacer  -> R.layout.item_form_to_email_space
                item.item.isText    -> R.layout.item_form_to_email_text
                item.item.isInput   -> when {
                    item.item.isLongInput  -> R.layout.item_form_to_email_input_long
                    item.item.isShortInput -> R.layout.item_form_to_email_input_short
                    else /* YES/NO */      -> R.layout.item_form_to_email_input_yes_no
                }
                else                -> R.layout.item_form_to_email_space
            }
        }

        /**
         * The submit row has no wrapper to bind; its holder sets itself up entirely in init.
         */
        override fun onBindViewHolder(holder: FormItemViewHolder, position: Int) {
            if (position < items.size) {
                holder.bind(items[position])
            }
        }
    }

    abstract class FormItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(itemAndValue: FormItemAndValue)
    }

    /**
     * Styling depends only on the feature, which is the same for every row, so it is done once per
     * holder in init; bind sets only what differs per item.
     */
    inner class HeadingViewHolder(private val binding: ItemFormToEmailHeadingBinding) : FormItemViewHolder(binding.root) {
        init {
            binding.textFormToEmailHeading.apply {
                if (feature.isModernStyle) {
                    isAllCaps = true
                    setTypeface(null, Typeface.NORMAL)
                } else {
                    isAllCaps = false
                    setTypeface(null, Typeface.BOLD)
                }
                setTextColor(feature.colors.foreground)
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            binding.textFormToEmailHeading.apply {
                // An item with no alignment flag falls back to START.
                gravity = when {
                    itemAndValue.item.isAlignStart -> Gravity.START
                    itemAndValue.item.isAlignCenter -> Gravity.CENTER
                    itemAndValue.item.isAlignEnd -> Gravity.END
                    else -> Gravity.START
                }
                text = itemAndValue.item.displayText
            }
        }
    }

    /**
     * The layout holds both a plain box and a modern box inside an input layout; init shows one
     * according to the feature's style, and bind uses only that one.
     */
    inner class InputLongViewHolder(private val binding: ItemFormToEmailInputLongBinding) : FormItemViewHolder(binding.root) {
        /**
         * The watcher attached for the currently bound wrapper, kept so a rebind can detach it;
         * otherwise the old watcher would copy the new row's text into the previous item's
         * wrapper.
         */
        private var textWatcher: FormTextWatcher? = null

        init {
            binding.textFormToEmailRequired.setTextColor(feature.colors.foreground)

            if (feature.isModernStyle) {
                binding.inputFormToEmailLong.visibility = View.GONE
                binding.inputLayoutFormToEmailLong.visibility = View.VISIBLE
                binding.inputFormToEmailLongModern.apply {
                    setTextColor(feature.colors.foreground)
                }
                binding.inputLayoutFormToEmailLong.apply {
                    setBoxStrokeColorStateList(modernFocusColorStateList(feature.colors.foreground))
                    // The hint uses the foreground colour at alpha 0x99 (153 of 255).
                    defaultHintTextColor = ColorStateList.valueOf(ColorUtils.setAlphaComponent(feature.colors.foreground, 0x99))
                }
            } else {
                binding.inputFormToEmailLong.visibility = View.VISIBLE
                binding.inputLayoutFormToEmailLong.visibility = View.GONE
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            if (feature.isModernStyle) {
                binding.inputLayoutFormToEmailLong.hint = itemAndValue.item.displayText
                // The listener registers itself on the box in its init and sets the required
                // marker's visibility, replacing the listener from any earlier bind, so no
                // reference to it needs to be kept.
                LengthFocusListener(binding.inputFormToEmailLongModern, binding.textFormToEmailRequired, itemAndValue.item.minLength, feature.colors.foreground, feature.colors.highlight)
            } else {
                binding.inputFormToEmailLong.hint = itemAndValue.item.displayText
                LengthFocusListener(binding.inputFormToEmailLong, binding.textFormToEmailRequired, itemAndValue.item.minLength, feature.colors.foreground, feature.colors.highlight)
            }

            val textBox = if (feature.isModernStyle) binding.inputFormToEmailLongModern else binding.inputFormToEmailLong

            textBox.apply {
                // detach the previous item's watcher before replacing the text
                textWatcher?.let {
                    textBox.removeTextChangedListener(it)
                }

                // setText fires text watchers, so the old watcher is removed before this and the
                // new one added after; a null value clears the box.
                setText(itemAndValue.value?.let { SpannableStringBuilder(it) })

                textWatcher = FormTextWatcher(itemAndValue).also {
                    textBox.addTextChangedListener(it)
                }
            }
        }
    }

    /**
     * Works like InputLongViewHolder, but bind also sets the required marker's visibility itself.
     */
    inner class InputShortViewHolder(private val binding: ItemFormToEmailInputShortBinding) : FormItemViewHolder(binding.root) {
        private var textWatcher: FormTextWatcher? = null

        init {
            binding.textFormToEmailRequired.setTextColor(feature.colors.foreground)

            if (feature.isModernStyle) {
                binding.inputFormToEmailShort.visibility = View.GONE
                binding.inputLayoutFormToEmailShort.visibility = View.VISIBLE
                binding.inputFormToEmailShortModern.apply {
                    setTextColor(feature.colors.foreground)
                }
                binding.inputLayoutFormToEmailShort.apply {
                    setBoxStrokeColorStateList(modernFocusColorStateList(feature.colors.foreground))
                    defaultHintTextColor = ColorStateList.valueOf(ColorUtils.setAlphaComponent(feature.colors.foreground, 0x99))
                }
            } else {
                binding.inputFormToEmailShort.visibility = View.VISIBLE
                binding.inputLayoutFormToEmailShort.visibility = View.GONE
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            binding.textFormToEmailRequired.visibility = if (itemAndValue.item.minLength > 0) View.VISIBLE else View.INVISIBLE
            if (feature.isModernStyle) {
                binding.inputLayoutFormToEmailShort.hint = itemAndValue.item.displayText
                LengthFocusListener(binding.inputFormToEmailShortModern, binding.textFormToEmailRequired, itemAndValue.item.minLength, feature.colors.foreground, feature.colors.highlight)
            } else {
                binding.inputFormToEmailShort.hint = itemAndValue.item.displayText
                LengthFocusListener(binding.inputFormToEmailShort, binding.textFormToEmailRequired, itemAndValue.item.minLength, feature.colors.foreground, feature.colors.highlight)
            }

            val textBox = if (feature.isModernStyle) binding.inputFormToEmailShortModern else binding.inputFormToEmailShort

            textBox.apply {
                // detach the previous item's watcher before replacing the text
                textWatcher?.let {
                    textBox.removeTextChangedListener(it)
                }

                setText(itemAndValue.value?.let { SpannableStringBuilder(it) })

                textWatcher = FormTextWatcher(itemAndValue).also {
                    textBox.addTextChangedListener(it)
                }
            }
        }
    }

    /**
     * Answers are stored as the radio buttons' visible labels, not as ids, so the saved value and
     * the email text read as the label.
     */
    inner class InputYesNoViewHolder(private val binding: ItemFormToEmailInputYesNoBinding) : FormItemViewHolder(binding.root) {
        init {
            val colorList = ColorStateList.valueOf(feature.colors.foreground)
            binding.radioFormToEmailItemYes.apply {
                setTextColor(feature.colors.foreground)
                buttonTintList = colorList
            }
            binding.radioFormToEmailItemNo.apply {
                setTextColor(feature.colors.foreground)
                buttonTintList = colorList
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            // Read at bind time from the layout. A saved value that no longer equals the current
            // No label shows as Yes.
            val valueNo: String = binding.radioFormToEmailItemNo.text.toString()
            binding.radioGroupFormToEmailItem.apply {
                // detach the previous item's listener before changing the selection
                setOnCheckedChangeListener(null)
                // Only a value equal to the "no" label selects No; null or any other value
                // defaults to Yes, and a null value takes the Yes shown.
                check(if (valueNo == itemAndValue.value) R.id.radio_form_to_email_item_no else R.id.radio_form_to_email_item_yes)
                if (itemAndValue.value == null) itemAndValue.value = binding.radioFormToEmailItemYes.text.toString()
                // A new listener is made for each bind so it writes into the wrapper that is bound
                // now.
                setOnCheckedChangeListener(FormYesNoListener(itemAndValue, binding.radioFormToEmailItemYes.text.toString(), valueNo))
            }
        }
    }

    /**
     * Spacers carry no per-item data, so all setup happens in init and bind does nothing.
     */
    inner class SpaceViewHolder(binding: ItemFormToEmailSpaceBinding) : FormItemViewHolder(binding.root) {
        init {
            if (feature.isModernStyle) {
                binding.spaceFormToEmailClassic.visibility = View.GONE
                binding.spaceFormToEmailModern.visibility = View.VISIBLE
                binding.spaceFormToEmailModern.setBackgroundColor(feature.colors.foreground)
            } else {
                binding.spaceFormToEmailClassic.visibility = View.VISIBLE
                binding.spaceFormToEmailModern.visibility = View.GONE
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {}
    }

    /**
     * Created once for the single submit row; its click starts the validation and send flow.
     */
    inner class SubmitClassicViewHolder(binding: ItemFormToEmailSubmitClassicBinding) : FormItemViewHolder(binding.root) {
        init {
            binding.buttonFormToEmailItemClassic.apply {
                setTextColor(feature.colors.buttonText)
                backgroundTintList = feature.colors.buttonBackground
                text = feature.submitTitle
                setOnClickListener {
                    onSubmitClicked()
                }
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {}
    }

    /**
     * The root view of this layout is the button itself, so styling and the click handler go
     * straight on it.
     */
    inner class SubmitModernViewHolder(binding: ItemFormToEmailSubmitModernBinding) : FormItemViewHolder(binding.root) {
        init {
            binding.root.apply {
                setTextColor(feature.colors.buttonText)
                setBackground(feature.colors.buttonBackgroundDrawable)
                text = feature.submitTitle
                setOnClickListener {
                    onSubmitClicked()
                }
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {}
    }

    /**
     * Shows read-only text. The colour is set once in init; alignment and text are set per item in
     * bind.
     */
    inner class TextViewHolder(private val binding: ItemFormToEmailTextBinding) : FormItemViewHolder(binding.root) {
        init {
            binding.textFormToEmailItem.apply {
                setTextColor(feature.colors.foreground)
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            binding.textFormToEmailItem.apply {
                gravity = when {
                    itemAndValue.item.isAlignStart -> Gravity.START
                    itemAndValue.item.isAlignCenter -> Gravity.CENTER
                    itemAndValue.item.isAlignEnd -> Gravity.END
                    else -> Gravity.START
                }
                text = itemAndValue.item.displayText
            }
        }
    }

    /**
     * Marks a required field when it loses focus. With minLength 5, leaving a box that holds "abc"
     * turns the marker highlightColor, and leaving one that holds "abcde" turns it back to
     * normalColor. Gaining focus changes nothing.
     */
    class LengthFocusListener(
        private val input: TextView,
        private val indicator: TextView,
        private val minLength: Int,
        @ColorInt private val normalColor: Int,
        @ColorInt private val highlightColor: Int
    ) : View.OnFocusChangeListener {
        init {
            input.onFocusChangeListener = this
            // INVISIBLE rather than GONE, so optional fields keep the marker's space and line up
            // with required ones.
            indicator.visibility = if (minLength > 0) View.VISIBLE else View.INVISIBLE
        }

        override fun onFocusChange(view: View?, hasFocus: Boolean) {
            if (!hasFocus && minLength > 0) {
                indicator.setTextColor(if (input.length() < minLength) highlightColor else normalColor)
            }
        }
    }

    class FormTextWatcher(private val itemAndValue: FormItemAndValue) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // ignore
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // ignore
        }

        /**
         * Copies the whole text on every change, so the wrapper always matches the box; an emptied
         * box gives "" rather than null, and submit treats that as cleared.
         */
        override fun afterTextChanged(text: Editable?) {
            itemAndValue.value = text?.toString()
        }
    }

    class FormYesNoListener(
        private val itemAndValue: FormItemAndValue,
        private val yesValue: String,
        private val noValue: String
    ) : RadioGroup.OnCheckedChangeListener {
        /**
         * Any id other than the two buttons, such as the -1 a cleared group reports, sets the
         * value to null.
         */
        override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
            when (checkedId) {
                R.id.radio_form_to_email_item_yes -> itemAndValue.value = yesValue
                R.id.radio_form_to_email_item_no  -> itemAndValue.value = noValue
                else -> itemAndValue.value = null
            }
        }
    }
}
