/*
 * Holds the tickets load for the screen across configuration changes; observers see LOADING, then
 * SUCCESS or ERROR.
 */
package via.rider.model.viewModel.tickets;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import via.rider.frontend.FrontendClient;
import via.rider.frontend.entity.auth.WhoAmI;
import via.rider.frontend.response.tickets.GetTicketsResponse;
import via.rider.infra.frontend.repository.core.Resource;

public class TicketsViewModel extends ViewModel {
    /**
     * Keeps the last state, so a new observer gets it at once.
     */
    private final MutableLiveData<Resource<GetTicketsResponse>> ticketsLiveData = new MutableLiveData<>();

    public LiveData<Resource<GetTicketsResponse>> getTicketsLiveData() {
        return ticketsLiveData;
    }

    /** Reports LOADING at once, then the rider's tickets or the error once the backend answers. */
    public void loadTickets(WhoAmI user, Long cityId, String clientDetails, long userId) {
        // setValue needs the main thread, so call loadTickets there; replies arrive there through
        // FrontendClient.
        ticketsLiveData.setValue(Resource.loading());
        // The user id goes as rider_id alongside the credentials, the city and the client text.
        FrontendClient.post("tickets/get", GetTicketsResponse.class,
                response -> ticketsLiveData.setValue(Resource.success(response)),
                error -> ticketsLiveData.setValue(Resource.error(error)),
                "whoami", user, "city_id", cityId, "client_details", clientDetails, "rider_id", userId);
    }
}
