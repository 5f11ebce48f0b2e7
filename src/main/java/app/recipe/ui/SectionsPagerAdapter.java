/*
 * Pager adapter backed by two parallel lists of fragments and page titles. addFragment extends
 * both lists together, so index i always gives the fragment and title of page i. Each addition
 * notifies the pager, so the page count follows the fragments list.
 */
package app.recipe.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SectionsPagerAdapter extends FragmentPagerAdapter
{
	private final List<Fragment> fragments;
	private final List<String> titles;

	public SectionsPagerAdapter(FragmentManager fragmentManager)
	{
		super(fragmentManager);
		fragments = new ArrayList<>();
		titles = new ArrayList<>();
	}

	@Override
	public int getCount()
	{
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		return titles.get(position);
	}

	@Override
	public Fragment getItem(int position)
	{
		return fragments.get(position);
	}

	public void addFragment(Fragment fragment, String title)
	{
		fragments.add(fragment);
		titles.add(title);
		notifyDataSetChanged();
	}
}
