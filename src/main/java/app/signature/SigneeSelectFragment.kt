/*
 * Lets the user choose a signee from a sign document and returns the choice to the calling
 * activity. onViewCreated unwraps the file and an optional preselected signee from the arguments,
 * lists the file's signees in a SigneeAdapter, and shows a warning when nothing is preselected.
 * The menu's action button copies the adapter's current signee into a new BinderSigneeVO. It
 * passes through "element_id" and "type" when present, sets RESULT_OK and finishes. The up arrow
 * finishes without setting a result.
 */
package app.signature

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderSigneeVO

import app.model2.SignDocument
import app.model2.Submission
import app.page.BaseFragment
import app.res.R
import parcel.ParcelUtils

class SigneeSelectFragment : BaseFragment() {
    private lateinit var toolbar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var warningLayout: View
    /**
     * Created in onViewCreated; the action button reads the chosen signee from it through
     * adapter?.
     */
    private var adapter: SigneeAdapter? = null
    private var button: Button? = null
    /**
     * Null when the arguments carry no preselected signee; that case shows the warning layout.
     */
    private var signee: Submission? = null

    private fun setupToolbar() {
        // Installs the toolbar as the action bar with an up arrow; the host is cast to
        // AppCompatActivity.
        if (activity != null) {
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun setupMenu() {
        // The provider is bound to viewLifecycleOwner, so it is removed with the view; that owner
        // exists only once onViewCreated runs.
        this.requireActivity().addMenuProvider(object : MenuProvider {
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                val itemId = menuItem.itemId
                if (itemId == android.R.id.home) {
                    if (activity != null) {
                        // No result is set here, so the caller receives the activity default,
                        // RESULT_CANCELED.
                        requireActivity().finish()
                    }
                    return true
                }
                return false
            }

            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu_signee_select, menu)
                // The button sits inside the menu item's action view and is looked up again each
                // time the menu is created.
                button = menu.findItem(R.id.menu_item_action).actionView!!.findViewById(R.id.btn_action)
                button?.text = getText(R.string.signee_select_action)
                button?.setOnClickListener { v ->
                    val result = Intent().apply {
                        putExtra(
                            "BinderSigneeVO",
                            ParcelUtils.wrap(BinderSigneeVO().also { vo -> vo.copyFrom(adapter?.currentSignee()) })
                        )
                        // These keys are copied back only when the caller supplied them, so the
                        // caller can match the result to its request.
                        if (arguments != null && arguments!!.containsKey("element_id")) {
                            putExtra("element_id", arguments?.getString("element_id"))
                        }
                        if (arguments != null && arguments!!.containsKey("type")) {
                            putExtra("type", arguments?.getString("type"))
                        }
                    }
                    activity?.setResult(Activity.RESULT_OK, result)
                    activity?.finish()
                }
            }
        }, viewLifecycleOwner)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(
        R.layout.fragment_signee_select,
        container, false
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)!!
        setupToolbar()
        // Called from here rather than onCreate because the menu provider needs the view lifecycle
        // owner.
        setupMenu()

        // The typed getParcelable overload exists only from API 33
        val binderFileParcel: Parcelable? = arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("BinderFileVO", Parcelable::class.java)
            } else {
                it.getParcelable<Parcelable>("BinderFileVO")
            }
        }
        val binderFile = ParcelUtils.unwrap<BinderFileVO>(binderFileParcel)
        // The listed signees come from this converted document.
        val signatureFile: SignDocument = binderFile.toSignatureFile()
        val signeeParcel: Parcelable? = arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("BinderSigneeVO", Parcelable::class.java)
            } else {
                it.getParcelable<Parcelable>("BinderSigneeVO")
            }
        }
        val pSignee = ParcelUtils.unwrap<BinderSigneeVO>(signeeParcel)
        // Without a "BinderSigneeVO" argument, signee stays null.
        pSignee?.let {
            signee = it.toBinderSignee()
        }
        warningLayout = view.findViewById<View>(R.id.warning_layout)!!
        if (signee != null) {
            warningLayout.visibility = View.GONE
        } else {
            warningLayout.visibility = View.VISIBLE
        }
        recyclerView = view.findViewById<RecyclerView>(R.id.signees_recyclerview)!!
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        adapter = SigneeAdapter(requireContext())
        // The original binder id may be null when the argument is absent.
        adapter!!.setOriginalBinderId(arguments?.getString("original_binder_id"))
        recyclerView.adapter = adapter
        // Signees are listed in the file's signee order; the preselected signee, possibly null, is
        // passed along with them.
        adapter?.setSignees(signatureFile.signees, signee)
    }

    companion object {

    }
}
