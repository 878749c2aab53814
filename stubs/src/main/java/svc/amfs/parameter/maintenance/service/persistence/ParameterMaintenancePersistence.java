package svc.amfs.parameter.maintenance.service.persistence;

/** Stand-in for the maker's parameter persistence; callers only take its class loader. */
public interface ParameterMaintenancePersistence {
}
