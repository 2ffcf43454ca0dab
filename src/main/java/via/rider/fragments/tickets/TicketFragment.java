/*
 * Shows a ticket's title and description; the ticket sits in the fragment's arguments, so the
 * framework can rebuild the page after recreation.
 */
package via.rider.fragments.tickets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ridewithvia.jar.jersy.R;

import via.rider.frontend.entity.tickets.Ticket;

/** Shows one ticket. */
public class TicketFragment extends Fragment {
    private static final String ARG_TICKET = "ticket";

    /**
     * Use this, not the constructor: onCreateView requires the arguments set here.
     */
    public static TicketFragment newInstance(Ticket ticket) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_TICKET, ticket);
        TicketFragment fragment = new TicketFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the view itself.
        View view = inflater.inflate(R.layout.fragment_ticket, container, false);
        // requireArguments throws when the fragment was made without arguments.
        Ticket ticket = (Ticket) requireArguments().getSerializable(ARG_TICKET);
        ((TextView) view.findViewById(R.id.tvTicketTitle)).setText(ticket.getTitle());
        ((TextView) view.findViewById(R.id.tvTicketDescription)).setText(ticket.getDescription());
        return view;
    }
}
