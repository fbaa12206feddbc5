/*
 * Fills a page with the under_construction layout; both tab adapters fall back to it for positions
 * they have no case for.
 */
package app.nearme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.welletor.panorama.R;

public class UnderConstructionFragment extends Fragment
{
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        return inflater.inflate(R.layout.under_construction, container, false);
    }
    
}
