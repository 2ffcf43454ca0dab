package via.rider.activities

/** The map screen that a tap on the live trip notification opens; its content is not in this app. */
class MapActivityKt : ViaActivity()
