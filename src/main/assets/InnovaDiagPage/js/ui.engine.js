/* Placeholder for the report pages' script ui.engine.js: the panels are plain, nothing to run. */
