-- Descriptions of monitored APIs, shown in blocked-request replies (ExceptionHandler).
CREATE TABLE IF NOT EXISTS t_monitor_api_metadata (
    fclustername VARCHAR(100),
    fapiname VARCHAR(500),
    fdesc VARCHAR(500)
);
