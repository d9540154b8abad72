/*
 * Builds a grid of the favourites saved in FavoritePrefs, using the favourite row layout. The list
 * is read once per created view, so favourites added or removed elsewhere appear only once the
 * view is built again.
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
import com.dorvirex.kshlibinfatica.adapter.FavoriteAdapter;
import com.dorvirex.kshlibinfatica.db.FavoritePrefs;
import com.dorvirex.kshlibinfatica.util.ItemOffsetDecoration;

/**
 * The saved favourite channels and movies.
 */
public class FavoriteFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TVGridView recyclerView = (TVGridView) inflater.inflate(R.layout.fragment_grid, container, false);
        recyclerView.addItemDecoration(new ItemOffsetDecoration(requireContext(), R.dimen.item_offset));
        // getAll decodes each stored JSON entry into a new ItemFavorite, so the adapter works on
        // copies rather than on the stored array.
        recyclerView.setAdapter(new FavoriteAdapter(requireActivity(), new FavoritePrefs(requireContext()).getAll(),
                R.layout.row_favorite, recyclerView));
        return recyclerView;
    }
}
