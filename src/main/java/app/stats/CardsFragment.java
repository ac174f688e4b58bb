package app.stats;

import androidx.fragment.app.Fragment;

/**
 * The contest's folders (argument "concorso").
 */
public class CardsFragment extends Fragment {
}
