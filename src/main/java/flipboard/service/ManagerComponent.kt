package flipboard.service

/** Made by ManagerComponentFactory for the manager's dependency graph; no caller reads members of it. */
class ManagerComponent
