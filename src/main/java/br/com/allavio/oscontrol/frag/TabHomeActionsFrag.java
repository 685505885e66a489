/*
 * Fragment for the actions tab that only inflates its fixed layout without attaching it to the
 * container, and holds no state of its own.
 */
package br.com.allavio.oscontrol.frag;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import br.com.allavio.oscontrol.R;

@SuppressLint("ValidFragment")
public class TabHomeActionsFrag extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_home_actions_frag, container, false);
    }

}
