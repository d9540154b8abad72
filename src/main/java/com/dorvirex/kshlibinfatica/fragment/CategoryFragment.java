/*
 * Builds the home grid from the servers saved in ServerPrefs. They are read once when the view is
 * created, so a server saved later appears only after the view is created again.
 */
package com.dorvirex.kshlibinfatica.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dorvirex.kshlibinfatica.R;
import com.dorvirex.kshlibinfatica.TVGridView;
import com.dorvirex.kshlibinfatica.adapter.ServerAdapter;
import com.dorvirex.kshlibinfatica.db.ServerPrefs;
import com.dorvirex.kshlibinfatica.util.ItemOffsetDecoration;

/**
 * The home grid: the saved servers.
 */
public class CategoryFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TVGridView recyclerView = (TVGridView) inflater.inflate(R.layout.fragment_grid, container, false);
        recyclerView.addItemDecoration(new ItemOffsetDecoration(requireContext(), R.dimen.item_offset));
        // getAll decodes a fresh ArrayList, so the adapter holds a snapshot that later changes to
        // the stored JSON do not reach.
        recyclerView.setAdapter(new ServerAdapter(requireActivity(), new ServerPrefs(requireContext()).getAll(),
                R.layout.row_item, recyclerView));
        return recyclerView;
    }
}
