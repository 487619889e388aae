/*
 * Supplies the two pages of a pictures ViewPager: position 1 is the user's own pictures, and every
 * other position, which in practice is 0, is the library. getItem builds a fresh fragment each
 * time it is asked, and FragmentStatePagerAdapter keeps the saved state of pages it drops.
 */
package com.telrivio.modules.pictures.view

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.telrivio.R
import com.telrivio.modules.pictures.library.PicturesLibraryFragment
import com.telrivio.modules.pictures.my.MyPicturesFragment

class PicturesViewPagerAdapter(private val context: Context, fm: FragmentManager) :
    FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            1 -> MyPicturesFragment.newInstance()
            else -> PicturesLibraryFragment.newInstance()
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            1 -> context.getString(R.string.my_pictures)
            else -> context.getString(R.string.library)
        }
    }

    override fun getCount(): Int {
        return 2
    }
}
