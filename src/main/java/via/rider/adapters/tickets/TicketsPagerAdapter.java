/*
 * Builds one TicketFragment per ticket of a GetTicketsResponse, in list order, for a pager.
 */
package via.rider.adapters.tickets;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import via.rider.frontend.entity.tickets.Ticket;
import via.rider.frontend.response.tickets.GetTicketsResponse;
import via.rider.fragments.tickets.TicketFragment;

/** One page per ticket. */
public class TicketsPagerAdapter extends FragmentStatePagerAdapter {
    private final List<Ticket> tickets;

    public TicketsPagerAdapter(FragmentManager fragmentManager, GetTicketsResponse response) {
        // Only the page on screen is resumed; the other pages stop at started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // An empty list gives zero pages.
        tickets = response.getTicketsList();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // A fresh fragment is made whenever the pager asks for a page it doesn't hold, and the
        // ticket travels in its arguments.
        return TicketFragment.newInstance(tickets.get(position));
    }

    @Override
    public int getCount() {
        return tickets.size();
    }
}
