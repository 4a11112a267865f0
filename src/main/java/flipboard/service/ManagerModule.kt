package flipboard.service

/** Made by ManagerModuleFactory for the manager's dependency graph; no caller reads members of it. */
class ManagerModule
