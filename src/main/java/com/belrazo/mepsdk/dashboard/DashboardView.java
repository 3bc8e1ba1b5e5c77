package com.belrazo.mepsdk.dashboard;

/**
 * The view of the dashboard screens (DashboardFragment), as its presenters name it.
 */
public interface DashboardView {
}
