/*
 * Renders one module section: its title plus either its description or, on a completion page, its
 * completion-page HTML with the complete header left visible. newInstance writes the asset and the
 * flag into the arguments, onCreate copies them into fields, and onCreateView builds the view from
 * those fields.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.R;
import com.qualadex.android.model.ModuleSectionAsset;
import com.qualadex.android.ui.ContentSmartView;

public class ModuleSectionFragment extends BaseFragment {
    /**
     * Both keys are private, so newInstance is the only code that writes these arguments.
     */
    private static final String KEY_COMPLETION_PAGE = "key_completion_page";
    private static final String KEY_MODULE_SECTION = "key_module_section";

    private boolean mCompletionPage;
    private ModuleSectionAsset mModuleSectionAsset;

    @NonNull
    public static ModuleSectionFragment newInstance(@NonNull ModuleSectionAsset moduleSectionAsset, boolean completionPage) {
        ModuleSectionFragment fragment = new ModuleSectionFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_MODULE_SECTION, moduleSectionAsset);
        args.putBoolean(KEY_COMPLETION_PAGE, completionPage);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments the asset stays null, and onCreateView would throw on its first use,
        // so instances must come from newInstance.
        if (args != null) {
            mModuleSectionAsset = args.getParcelable(KEY_MODULE_SECTION);
            mCompletionPage = args.getBoolean(KEY_COMPLETION_PAGE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_module_section, container, false);

        // Headers
        View complete = mView.findViewById(R.id.complete);
        TextView title = mView.findViewById(R.id.title);
        ContentSmartView description = mView.findViewById(R.id.description);

        // Configure headers
        if (mCompletionPage) {
            // On a completion page the complete view keeps its layout visibility, and the
            // completion HTML takes the description's place.
            description.setContent(null, mModuleSectionAsset.getCompletionPageHtml());
        } else {
            // On a regular section the completion marker is hidden and the plain description is
            // shown.
            complete.setVisibility(View.GONE);
            description.setContent(null, mModuleSectionAsset.getDescription());
        }

        // Configure inputs
        title.setText(mModuleSectionAsset.getTitle());

        return mView;
    }
}
