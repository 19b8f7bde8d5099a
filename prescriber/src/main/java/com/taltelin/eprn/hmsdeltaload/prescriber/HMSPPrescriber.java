/*
 * Copies one facility's prescriber delta from staging views into the target tables, or applies
 * logged prescriber address merges, depending on the isPrescriberAddressMerge system property.
 * processTransactionUnits builds one transaction header and passes it to a fixed sequence of inner
 * table objects. Each object supplies SQL text and, where needed, a mapping from result columns to
 * parameters. The shared base class runs the select, wraps each row as a recorded statement and
 * passes the statements in batches to the inherited callSynchronization. The inherited
 * currAffinityTable and the static methodName are written on every pass, and the merge tables must
 * run before the delete tables.
 */
package com.taltelin.eprn.hmsdeltaload.prescriber;

import com.taltelin.eprn.batch.Util.BatchReplicationUtil;
import com.taltelin.eprn.batch.Util.DBInterface;
import com.taltelin.esps.sqlrecorder.record.IndexedParam;
import com.taltelin.esps.sqlrecorder.record.RecordedCallableStatement;
import com.taltelin.esps.sqlrecorder.record.RecordedPreparedStatement;
import com.techrx.model.service.ServiceException;
import com.techrx.model.util.PersistenceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Entry point for prescriber replication; maxStmtsPerTxnUnit, currAffinityTable,
 * PRESCRIBER_REPLICATION_TYPE, getTxnHeaderInfo and callSynchronization are all inherited from
 * BatchReplicationUtil.
 */
public class HMSPPrescriber extends BatchReplicationUtil
{
    private static final long serialVersionUID = -1;
    private static Logger logger = LogManager.getLogger(HMSPPrescriber.class.getName());
    /**
     * Service name passed to getTxnHeaderInfo in both modes; only the method name differs between
     * them.
     */
    private static final String SERVICE_NAME = "com.taltelin.esps.dataconv.repl.DataConvSyncService";
    /**
     * Static, so every instance of this class shares it; it is overwritten on each call to
     * processTransactionUnits just before the transaction header is built from it.
     */
    private static String methodName;

    public HMSPPrescriber() {}

    /**
     * Process transaction units.
     */
    public void processTransactionUnits(Number facilityNum, Connection conn)
    throws ServiceException
    {
       // maxStmtsPerTxnUnit is the inherited batch size that every process method below uses to
       // decide when to pass a batch to callSynchronization.
       if (logger.isEnabled(Level.DEBUG))
           logger.debug("maxSQLstmts=#" + maxStmtsPerTxnUnit);
       
       // Read on every call; if the property is absent this is null, and equalsIgnoreCase then
       // returns false, so the regular delta path runs.
       String isPrescriberAddressMerge = System.getProperty("isPrescriberAddressMerge");
       
       // Case-insensitive, so "y" selects the address merge path too; any other value, including
       // blank, selects the regular path.
       if("Y".equalsIgnoreCase(isPrescriberAddressMerge))
       {
           methodName = "ReplicateHMSPPrescriberAddressMerge";
           
           // One header map is built per call and reused by every synchronization call in this
           // branch.
           HashMap transactionMap = getTxnHeaderInfo(facilityNum,
                   SERVICE_NAME, methodName, PRESCRIBER_REPLICATION_TYPE);
           
           HMSPrescriberAddressMerge hmsPrescriberAddressMerge = new HMSPrescriberAddressMerge();
           
           // The table name argument only sets currAffinityTable for logging; the SQL comes from
           // HMSPrescriberAddressMerge itself.
           hmsPrescriberAddressMerge.processTransactionUnitsPrescriberAddressMerge("processTransactionUnitsPrescriberAddressMerge", facilityNum, conn, transactionMap);
       }
       else
       {
           methodName = "ReplicateHMSPPrescribersInfo";
           
           // As in the merge branch, the single header map built here is shared by all nine table
           // passes that follow.
           HashMap transactionMap = getTxnHeaderInfo(facilityNum,
                   SERVICE_NAME, methodName, PRESCRIBER_REPLICATION_TYPE);
  
           // Passes run one after another on the same connection; a ServiceException from any pass
           // propagates out of this method, so later passes do not run, while batches already
           // synchronized stay passed on.
           new PrescriberTable().processAffinity("getPrescriberList", facilityNum, conn, transactionMap);
           
           // Each pass creates a new table object; these objects carry no state of their own
           // between calls.
           new PrescriberMapTable().processAffinity("getPrescriberMapList", facilityNum, conn, transactionMap);
           
           new PrescriberAddressTable().processAffinity("getPrescriberAddressList", facilityNum, conn, transactionMap);
           
           new PrescriberAddressMapTable().processAffinity("getPrescriberAddressMapList", facilityNum, conn, transactionMap);
           
           // Last merge pass; the four delete passes below run only after all five merges
           // complete.
           new PrescriberIdTable().processAffinity("getPrescriberIdList", facilityNum, conn, transactionMap);
           
           // Delete prescriber Id rows listed in the current delta.
           new PrescriberIdDeleteTable().processAffinityForDelete("getPrescriberIdDeleteList", facilityNum, conn, transactionMap);
           
           // Delete prescriber Id rows (id_type 12 or DP) that are linked to Prescriber Addresses that are being deleted.
           new DeletePrescriberIdThoseLinkedToPrescriberAddress().processAffinityForDelete("getPrescriberIdDelete1List", facilityNum, conn, transactionMap);
           
           // Delete prescriber addresses listed in the current delta.
           new BulkPrescriberAddressDeleteTable().processAffinityForDelete("getBulkPrescriberAddressDeleteList", facilityNum, conn, transactionMap);
           
           // Duplicate Prescriber ID type = 12(DEA) will be deleted.
           new DuplicateDEADeleteTable().processAffinityForDelete("getDuplicatePrescriberIDType12DeleteList", facilityNum, conn, transactionMap);          
       }
    }
    
    /**
     * Template for one replication pass: subclasses give the SQL text and how a result row becomes
     * statement parameters, and the methods here drive the select, batching, synchronization and
     * cleanup.
     */
    private abstract class HMSPrescriberTable
    {
        /**
         * Select run against the source; processAffinity always prepares it, while
         * processAffinityForDelete treats null or blank as "no select".
         */
        protected abstract String getSelectStatement();
        
        /**
         * Procedure call used by processAffinity for each selected row; delete-only tables return
         * null because that method is never used for them.
         */
        protected abstract String getMergeStatement();

        /**
         * Statement used by processAffinityForDelete, once per selected row or once alone when
         * there is no select.
         */
        protected abstract String getDeleteStatement();

        // Statements executed for each row of the select in the prescriber address merge.
        protected abstract String[] getDMLStatements();
        
        /**
         * Appends the current row's values to parameters in placeholder order and returns the next
         * unread column index, e.g. 4 after reading three columns.
         */
        protected abstract int processRow(ArrayList parameters, ResultSet rs) throws Exception;
        
        /**
         * Runs the select for one facility and turns every row into a call to the merge statement,
         * passing statements on in batches of maxStmtsPerTxnUnit with the shared transaction map.
         */
        public void processAffinity(String name, Number facilityNum, Connection conn, Map transactionMap)
        throws ServiceException
        {
            // Set before any work so the debug log lines and any later inherited use name this
            // pass.
            currAffinityTable = name;
            
            // Variable declarations
            PreparedStatement statement = null;
            ResultSetMetaData rsmd = null;
            ResultSet rs = null;
            ArrayList callableStatementList = null;
            RecordedCallableStatement callableStatement = null;
            ArrayList parameters = null;

            try
            {
                if (logger.isEnabled(Level.DEBUG))
                {
                    logger.debug(currAffinityTable + "() starting.");
                }

                // Every select used here has exactly one placeholder, the facility number, bound
                // as a long.
                statement = conn.prepareStatement(getSelectStatement());
                statement.setLong(1, facilityNum.longValue());

                rs = statement.executeQuery();
                rsmd = rs.getMetaData();
                // Holds the statements for the current batch; it is cleared after each
                // synchronization so a statement is never sent twice.
                callableStatementList = new ArrayList();

                // Loop through the Result Set.
                // Create Callable Statements
                while (rs.next())
                {
                    // Add parameters to the arraylist
                    parameters = new ArrayList(rsmd.getColumnCount());

                    // process the row
                    processRow(parameters, rs);

                    // Create a Callable Statement instance
                    callableStatement = new RecordedCallableStatement(
                            getMergeStatement(), parameters, null);
                    // Each statement gets its own parameters list, created fresh for each row, so
                    // earlier statements are not changed by later rows.
                    callableStatementList.add(callableStatement);

                    // Synchronize the full batch.
                    if (callableStatementList.size() == maxStmtsPerTxnUnit)
                    {
                        // Flushes on an exact size match; with a limit of 100 and 250 rows,
                        // batches of 100, 100 and 50 are sent, and a limit of zero or less never
                        // matches, so all rows go in the trailing call.
                        callSynchronization(transactionMap, callableStatementList, conn);

                        // Clear the ArrayList.
                        callableStatementList.clear();
                    }
                }

                // Synchronize the remaining callable statements, fewer than the max.
                if (callableStatementList.size() > 0)
                {
                    // Sends the tail batch; with no rows selected nothing is synchronized for this
                    // pass.
                    callSynchronization(transactionMap, callableStatementList, conn);

                    // Clear the ArrayList.
                    callableStatementList.clear();
                }
                
                if (logger.isEnabled(Level.DEBUG))
                {
                    logger.debug(currAffinityTable + "() complete.");
                }
            }
            catch (Exception e)
            {
                // Any failure, including SQL errors, errors from processRow or from
                // callSynchronization, is rewrapped with code 1 and the original as cause.
                throw new ServiceException(1,
                        "Error in creating callable statements", e);
            }
            finally
            {
                // Clean up Statement and ResultSet between affinity groups.
                // Didn't reuse any.
                parameters = null;
                callableStatement = null;

                try
                {
                    rsmd = null;

                    // Runs on success and failure alike; the statement or result set may still be
                    // null if preparing or executing failed.
                    PersistenceHelper.cleanUpSQLData(statement, rs, this);
                }
                catch (Exception ex)
                {
                    // A cleanup failure is only logged, so it never replaces the ServiceException
                    // thrown from the try block.
                    logger.fatal("Exception in finally block : "
                            + ex.getMessage());
                }
            }
        } // processAffinity
        
        /**
         * Same batching as processAffinity but builds delete statements, and supports tables whose
         * delete needs no select by running it once on its own.
         */
        public void processAffinityForDelete(String name, Number facilityNum, Connection conn, Map transactionMap)
        throws ServiceException
        {
            currAffinityTable = name;
            
            // Variable declarations
            PreparedStatement statement = null;
            ResultSetMetaData rsmd = null;
            ResultSet rs = null;
            ArrayList callableStatementList = null;
            RecordedCallableStatement callableStatement = null;
            ArrayList parameters = null;
            String selectSql = null;

            try
            {
                if (logger.isEnabled(Level.DEBUG))
                {
                    logger.debug(currAffinityTable + "() starting.");
                }

                // A null or blank select switches to the single parameterless delete branch below.
                selectSql = getSelectStatement();
                callableStatementList = new ArrayList();
                
                if(selectSql != null && selectSql.trim().length() != 0)
                {

                    // When present, the select again binds only the facility number to its single
                    // placeholder.
                    statement = conn.prepareStatement(selectSql);
                    statement.setLong(1, facilityNum.longValue());
    
                    rs = statement.executeQuery();
                    rsmd = rs.getMetaData();
    
                    // Loop through the Result Set.
                    // Create Callable Statements
                    while (rs.next())
                    {
                        // Add parameters to the arraylist
                        parameters = new ArrayList(rsmd.getColumnCount());
    
                        // process the row
                        processRow(parameters, rs);
    
                        // Create a Callable Statement instance
                        callableStatement = new RecordedCallableStatement(
                                getDeleteStatement(), parameters, null);
                        // One delete per selected row, parameterized by the values processRow read
                        // from that row.
                        callableStatementList.add(callableStatement);
    
                        // Synchronize the full batch.
                        if (callableStatementList.size() == maxStmtsPerTxnUnit)
                        {
                            // Exact-size flush as in processAffinity: with a limit of 100 and 230
                            // rows to delete, batches of 100, 100 and 30 are sent.
                            callSynchronization(transactionMap, callableStatementList, conn);
    
                            // Clear the ArrayList.
                            callableStatementList.clear();
                        }
                    }
    
                    // Synchronize the remaining callable statements, fewer than the max.
                    if (callableStatementList.size() > 0)
                    {
                        // With a select but no rows, nothing is synchronized and no delete runs.
                        callSynchronization(transactionMap, callableStatementList, conn);
    
                        // Clear the ArrayList.
                        callableStatementList.clear();
                    }
                }
                else
                {
                    // No select: run the delete statement once without parameters.
                    callableStatement = new RecordedCallableStatement(
                            getDeleteStatement(), null, null);
                    // The delete is recorded with null parameters, so its SQL must contain no
                    // placeholders.
                    callableStatementList.add(callableStatement);
                    
                    // Sent as a batch of one; the list is not cleared afterward because nothing
                    // else is added before the method returns.
                    callSynchronization(transactionMap, callableStatementList, conn);
                }
                
                if (logger.isEnabled(Level.DEBUG))
                {
                    logger.debug(currAffinityTable + "() complete.");
                }
            }
            catch (Exception e)
            {
                // All exceptions are wrapped with code 1, as in processAffinity.
                throw new ServiceException(1,
                        "Error in creating callable statements", e);
            }
            finally
            {
                // Clean up Statement and ResultSet between affinity groups.
                // Didn't reuse any.
                parameters = null;
                callableStatement = null;

                try
                {
                    rsmd = null;

                    // statement and rs stay null on the no-select branch, and cleanup is called
                    // with them anyway.
                    PersistenceHelper.cleanUpSQLData(statement, rs, this);
                }
                catch (Exception ex)
                {
                    logger.fatal("Exception in finally block : "
                            + ex.getMessage());
                }
            }
        }// end of process affinity for Delete
        
        /**
         * Reads the merge log for this facility and delta, and for each surviving/non-surviving
         * address pair emits five statements that move references to the survivor and remove the
         * non-survivor's data.
         */
        public void processTransactionUnitsPrescriberAddressMerge(String tableName, Number facilityNumber, Connection connection, Map<String, Object> transactionMap)
                throws ServiceException
        {
            // The name passed in is used only for the start and end log lines.
            currAffinityTable = tableName;
            PreparedStatement statement = null;
            ResultSet resultSet = null;
            ArrayList<RecordedPreparedStatement> preparedStatementList = null;
            RecordedPreparedStatement preparedStatement = null;
            ArrayList<IndexedParam> parameters = null;
            // Parsed before the try block, so a missing or non-numeric esvDeltaId property throws
            // NumberFormatException straight to the caller, without wrapping and without the
            // cleanup in finally.
            Long esvDeltaId = Long.valueOf(System.getProperty("esvDeltaId"));        
            int parameterIndex = 1;
            String selectSql = null;


            try
            {
                logger.debug("{}() starting.", currAffinityTable);
                preparedStatementList = new ArrayList<RecordedPreparedStatement>();

                // The array order matters: the statements below index it directly, 0 through 4.
                String[] multipleStatements = getDMLStatements();

                // This select has two placeholders: facility number first, then delta id.
                statement = connection.prepareStatement(getSelectStatement());
                statement.setLong(1, facilityNumber.longValue());
                statement.setLong(2, esvDeltaId.longValue());

                // Result columns are 1 prescriber number, 2 surviving address number, 3
                // non-surviving address number.
                resultSet = statement.executeQuery();

                while (resultSet.next())
                {                    
                    // Removes prescriber id rows tied to the prescriber (column 1) and the
                    // non-surviving address (column 3).
                    preparedStatementList
                            .add(RecordedPreparedStatement.recoredPreparedBuilder()
                                    .sql(multipleStatements[0])
                                    .longParameter(resultSet, 1)
                                    .longParameter(resultSet, 3)
                                    .build());

                    // Points address map rows at the survivor: column 2 sets the new value, and
                    // column 3 matches rows still pointing at the non-survivor.
                    preparedStatementList
                            .add(RecordedPreparedStatement.recoredPreparedBuilder()
                                    .sql(multipleStatements[1])
                                    .longParameter(resultSet, 2)
                                    .longParameter(resultSet, 3)
                                    .build());

                    // Deletes the non-surviving address row itself by its number from column 3.
                    preparedStatementList
                            .add(RecordedPreparedStatement.recoredPreparedBuilder()
                                    .sql(multipleStatements[2])
                                    .longParameter(resultSet, 3)
                                    .build());
                    
                    // Schedule rows are removed first because their subquery finds them through
                    // SCHEDULE_LINK; deleting the links first would leave nothing for it to match.
                    preparedStatementList
                    .add(RecordedPreparedStatement.recoredPreparedBuilder()
                            .sql(multipleStatements[3])
                            .longParameter(resultSet, 3)
                            .build());
                    
                    // Finally removes the schedule links owned by the non-surviving address
                    // number.
                    preparedStatementList
                    .add(RecordedPreparedStatement.recoredPreparedBuilder()
                            .sql(multipleStatements[4])
                            .longParameter(resultSet, 3)
                            .build());
                    
                    // Uses >= because each row adds five statements: with a limit of 12, the list
                    // reaches 15 after the third row and all 15 are sent, so a batch may pass the
                    // limit by up to four and a row's five statements always stay in one batch.
                    if (preparedStatementList.size() >= maxStmtsPerTxnUnit)
                    {
                        logger.debug("List of SQLs {}() generated.", Arrays.deepToString(preparedStatementList.toArray()));
                        // Logs the whole batch at debug level before sending it with the shared
                        // header map.
                        callSynchronization(transactionMap, preparedStatementList, connection);

                        // Clear the ArrayList.
                        preparedStatementList.clear();
                    }
                }

                // Synchronize the remaining prepared statements, fewer than the max.
                if (preparedStatementList.isEmpty() == false)
                {                 
                    // Sends the tail batch; if the log has no matching rows, nothing is
                    // synchronized.
                    logger.debug("List of SQLs {}() generated.", Arrays.deepToString(preparedStatementList.toArray()));
                    callSynchronization(transactionMap, preparedStatementList, connection);

                    // Clear the ArrayList.
                    preparedStatementList.clear();
                }

                logger.debug("{}() complete.", currAffinityTable);
            }
            catch (SQLException ex)
            {
                // Only SQLException is wrapped here; runtime exceptions from the builder or
                // synchronization propagate unwrapped, though finally still cleans up.
                throw new ServiceException(1, "Error in creating callable statements", ex);
            }
            finally
            {
                // Clean up Statement and ResultSet. Didn't reuse any.
                try
                {                    
                    // Cleanup failures are logged only and do not mask an exception from the try
                    // block.
                    PersistenceHelper.cleanUpSQLData(statement, resultSet, this);
                }
                catch (Exception ex)
                {
                    logger.fatal("Exception in finally block : {}", ex.getMessage());
                }
            }
        } // processTransactionUnitsPrescriberAddressMerge
    }
    
    /**
     * Merges prescriber master rows from the staging view for one facility.
     */
    private class PrescriberTable extends HMSPrescriberTable
    {
        @Override
        protected String getMergeStatement()
        {
            // 33 placeholders, matching the 33 selected columns and the 33 values processRow adds,
            // in the same order.
            return "BEGIN DATACONV_AFFINITY_UPDATE.MERGE_PPRESCRIBER(?,?,?,"
            + " \n?,?,?,"
            + " \n?,?,?,?,?,?,?,"
            + " \n?,?,?,?,?,?,?,"
            + " \n?,?,?,?,?,?,"
            + " \n?,?,?,?,?,"
            + " \n?,?); END;";
        }

        @Override
        protected String getSelectStatement()
        {
            // Column order here is the parameter order; changing it requires the same change in
            // processRow and in the procedure call.
            return "SELECT DISTINCT PRESCRIBER_NUM,STATUS,INACTIVITY_CODE,"
            + " \n PREF_GENERIC_IF_AVAIL,PREF_THERAPEUTIC_SUB,CONTACT_METHOD_NUM,"
            + " \n CREATE_DATE,SYS_USER,DATESTAMP,SOURCE_CODE,ON_HOLD,SUPV_PRESCRIBER_NUM,INACTIVE_STATUS_DATE,"
            + " \n TITLE_ABBR,SALUTATION_ABBR,FIRST_NAME,MIDDLE_NAME,LAST_NAME,NAME_SUFFIX_ABBR,GENDER_CODE,"
            + " \n SPECIALTY_1,SPECIALTY_2,SPECIALTY_3,PROFESSIONAL_ACTIVITY,DECEASED_DATE,PRESCRIBER_TYPE,"
            + " \n PREFERRED_CONTACT_METHOD,SPECIALTY_4,SPECIALTY_5,BIRTH_DATE,SOCIAL_SECURITY_NUM,"
            + " \n PHONE_NUMBER_1,EXT_1"
            + " \n FROM CSCSTG.V_X_PPRESCRIBER src  WHERE cutout_facility_num = ? ";
        }

        @Override
        protected String getDeleteStatement()
        {
            return null;
        }

        @Override
        protected String[] getDMLStatements()
        {
            return null;
        }
        
        /**
         * Reads the 33 columns positionally with a typed getter per column and returns 34, the
         * index after the last one read.
         */
        @Override
        protected int processRow(ArrayList parameters, ResultSet rs)
        throws Exception
        {
            // Add parameters to the arraylist
            // result set 1 begin index
            int index = 1;
            // Types follow the select list: e.g. position 1 prescriber number and 6 contact method
            // number as long, 7 create date and 9 datestamp as timestamp, 2 to 5 as string.
            parameters.add(DBInterface.getLongTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getLongTypeParam(rs, index++));
            parameters.add(DBInterface.getTimestampTypeParam(rs, index++));
            parameters.add(DBInterface.getLongTypeParam(rs, index++));
            parameters.add(DBInterface.getTimestampTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getLongTypeParam(rs, index++));
            parameters.add(DBInterface.getTimestampTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getTimestampTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getLongTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getTimestampTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            // Return the updated index.
            return index;
        }
    } // Prescriber Table
    
    /**
     * Merges prescriber number mappings, in-number to out-number, for one facility.
     */
    private class PrescriberMapTable extends HMSPrescriberTable
    {
        @Override
        protected String getMergeStatement()
        {
            // Three placeholders: prescriber-in, prescriber-out and datestamp, in select order.
            return "BEGIN DATACONV_AFFINITY_UPDATE.MERGE_PPRESCRIBER_MAP(?,?,?); END;";
        }

        @Override
        protected String getSelectStatement()
        {
            // DISTINCT drops repeated rows in the view so each mapping is merged once per run.
            return "SELECT DISTINCT  "
                    + " src.prescriber_num_in, src.prescriber_num_out, src.datestamp  "
                    + " FROM CSCSTG.V_X_PPRESCRIBER_MAP src WHERE cutout_facility_num = ? ";
        }

        @Override
        protected String getDeleteStatement()
        {
            return null;
        }

        @Override
        protected String[] getDMLStatements()
        {
            return null;
        }

        /**
         * Reads the two prescriber numbers as long and the datestamp as timestamp, then returns 4.
         */
        @Override
        protected int processRow(ArrayList parameters, ResultSet rs)
                throws Exception
        {
            // Add parameters to the arraylist
            // result set 1 begin index
            int index = 1;
            parameters.add(DBInterface.getLongTypeParam(rs, index++));
            parameters.add(DBInterface.getLongTypeParam(rs, index++));
            parameters.add(DBInterface.getTimestampTypeParam(rs, index++));
            // Return the updated index.
            return index;
        }
    }//Prescriber Map

    /**
     * Merges prescriber address number mappings, in-number to out-number, for one facility.
     */
    private class PrescriberAddressMapTable extends HMSPrescriberTable
    {
        @Override
        protected String getMergeStatement()
        {
            // Three placeholders: address-in, address-out and datestamp, in select order.
            return "BEGIN DATACONV_AFFINITY_UPDATE.MERGE_PPRESCRIBER_ADDRESS_MAP(?,?,?); END;";
        }

        @Override
        protected String getSelectStatement()
        {
            // Same shape as the prescriber map select but over address numbers.
            return "SELECT DISTINCT  "
                    + " src.prescriber_address_num_in, src.prescriber_address_num_out, src.datestamp  "
                    + " FROM CSCSTG.V_X_PPRESCRIBER_ADDRESS_MAP src WHERE cutout_facility_num = ? ";
        }

        @Override
        protected String getDeleteStatement()
        {
            return null;
        }

        @Override
        protected String[] getDMLStatements()
        {
            return null;
        }

        /**
         * Two long address numbers then the datestamp as timestamp; returns 4.
         */
        @Override
        protected int processRow(ArrayList parameters, ResultSet rs)
                throws Exception
        {
            // Add parameters to the arraylist
            // result set 1 begin index
            int index = 1;
            parameters.add(DBInterface.getLongTypeParam(rs, index++));
            parameters.add(DBInterface.getLongTypeParam(rs, index++));
            parameters.add(DBInterface.getTimestampTypeParam(rs, index++));
            // Return the updated index.
            return index;
        }
    }//Prescriber Address Map

    /**
     * Merges prescriber address rows for one facility.
     */
    private class PrescriberAddressTable extends HMSPrescriberTable
    {
        @Override
        protected String getMergeStatement()
        {
            // 45 placeholders, matching the 45 selected columns and the 45 parameters processRow
            // adds.
            return "BEGIN DATACONV_AFFINITY_UPDATE.MERGE_PPRESCRIBER_ADDRESS(?,?,?,?,?,?,?,?,?,?,"
            + "?,?,?,?,?,?,?,?,?,?,"
            + "?,?,?,?,?,?,?,?,?,?,"
            + "?,?,?,?,?,?,?,?,?,?,"
            + "?,?,?,?,?); END;";

        }

        @Override
        protected String getSelectStatement()
        {
            // spi_num and rank are selected as literal NULLs, so those two procedure arguments
            // never carry source data; create_date is unqualified but comes from the same view.
            return "SELECT DISTINCT  "
                    + " src.prescriber_address_num, src.prescriber_num, src.status,  "
                    + " src.is_default, src.email_address, src.web_address,  "
                    + " src.primary_contact_title, src.primary_contact_last_name, src.primary_contact_middle_name,  "
                    + " src.primary_contact_first_name, src.sys_user, src.datestamp,  "
                    + " src.prescriber_location, src.source_code, src.practice_name, src.drug_schedule,  "
                    + " src.address_type_code, src.contact_method_num, src.central_id,  "
                    + " src.batch_update_id, src.address1, src.address2,  "
                    + " src.ext, src.zipcode, src.ctry_code, src.state_code, "
                    + " src.county, src.city, src.post_office, src.phone_number_1, "
                    + " src.ext_1, src.phone_number_2, src.ext_2, src.phone_number_3, "
                    + " src.ext_3, src.fax_number_1, src.fax_number_2, "
                    + " src.GATEWAY_ID, src.ACTIVE_START_DATE, src.ACTIVE_END_DATE, src.SERVICE_LEVEL, src.IS_PPI_ENABLED, "
                    + " null as spi_num, null as rank, create_date "
                    + " FROM CSCSTG.V_X_PPRESCRIBER_ADDRESS src WHERE cutout_facility_num = ? ";
        }

        @Override
        protected String getDeleteStatement()
        {
            return null;
        }

        @Override
        protected String[] getDMLStatements()
        {
            return null;
        }

        /**
         * Reads the 45 columns in select order and returns 46.
         */
        @Override
        protected int processRow(ArrayList parameters, ResultSet rs)
        throws Exception
        {
            // Add parameters to the arraylist
            // result set 1 begin index
            int index = 1;
            parameters.add(DBInterface.getLongTypeParam(rs, index++)); // Prescriber Address Number
            parameters.add(DBInterface.getLongTypeParam(rs, index++));//PRESCRIBER NUMBER
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getLongTypeParam(rs, index++));  //SYS USER
            parameters.add(DBInterface.getTimestampTypeParam(rs, index++));//DATE STAMP
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getLongTypeParam(rs, index++));//CONTACT METHOD NUM
            parameters.add(DBInterface.getLongTypeParam(rs, index++));//CENTRAL ID
            parameters.add(DBInterface.getLongTypeParam(rs, index++));//BATCH UPDATE ID
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++)); //GATEWAY_ID
            parameters.add(DBInterface.getTimestampTypeParam(rs, index++)); //ACTIVE_START_DATE
            parameters.add(DBInterface.getTimestampTypeParam(rs, index++)); //ACTIVE_END_DATE
            parameters.add(DBInterface.getLongTypeParam(rs, index++)); //SERVICE_LEVEL
            parameters.add(DBInterface.getStringTypeParam(rs, index++)); //IS_PPI_ENABLED
            // Positions 43 and 44 read the literal NULL columns from the select.
            parameters.add(DBInterface.getStringTypeParam(rs, index++)); //SPI_NUM
            parameters.add(DBInterface.getLongTypeParam(rs, index++)); //RANK
            parameters.add(DBInterface.getTimestampTypeParam(rs, index++)); //CREATE_DATE
            // Return the updated index.
            return index;
        }
    } 

    /**
     * Merges prescriber id rows (id type, id text, state and dates) for one facility.
     */
    private class PrescriberIdTable extends HMSPrescriberTable
    {
        @Override
        protected String getMergeStatement()
        {
            // 16 placeholders, one for each selected column.
            return "BEGIN DATACONV_AFFINITY_UPDATE.MERGE_PPRESCRIBER_ID(?,?,?,?,?,?,?,?,?,?,"
                    + "?,?,?,?,?,?); END;";
        }

        @Override
        protected String getSelectStatement()
        {
            // Both the prescriber number and the address number are carried, so each id row stays
            // tied to its prescriber and address.
            return "SELECT DISTINCT  "
                    + " src.prescriber_id_num, src.prescriber_num, src.prescriber_address_num,  "
                    + "src.create_date, src.sys_user, src.datestamp,  "
                    + "src.id_type, src.id_text, src.id_suffix,   "
                    + "src.ctry_code, src.state_code, src.status, "
                    + "src.effective_date,   "
                    + "src.expiration_date, src.source_code, src.use_for_billing "
                    + " FROM CSCSTG.V_X_PPRESCRIBER_ID src WHERE cutout_facility_num = ? ";
        }

        @Override
        protected String getDeleteStatement()
        {
            return null;
        }

        @Override
        protected String[] getDMLStatements()
        {
            return null;
        }
        
        /**
         * Reads three longs, create date, sys user, datestamp, six strings, two dates and two
         * strings in select order; returns 17.
         */
        @Override
        protected int processRow(ArrayList parameters, ResultSet rs)
        throws Exception
        {
            // Add parameters to the arraylist
            // result set 1 begin index
            int index = 1;
            parameters.add(DBInterface.getLongTypeParam(rs, index++));
            parameters.add(DBInterface.getLongTypeParam(rs, index++));
            parameters.add(DBInterface.getLongTypeParam(rs, index++));
            parameters.add(DBInterface.getTimestampTypeParam(rs, index++));
            parameters.add(DBInterface.getLongTypeParam(rs, index++));
            parameters.add(DBInterface.getTimestampTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getTimestampTypeParam(rs, index++));
            parameters.add(DBInterface.getTimestampTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            parameters.add(DBInterface.getStringTypeParam(rs, index++));
            // Return the updated index.
            return index;
        }
    } 
    
    /**
     * Deletes prescriber id rows listed in the id delete log for the current delta.
     */
    private class PrescriberIdDeleteTable extends HMSPrescriberTable
    {
        @Override
        protected String getMergeStatement()
        {
            return null;
        }

        @Override
        protected String getSelectStatement()
        {
            // Only log rows joined to a delta history row marked current are selected, so older
            // deltas' deletions are not replayed.
            return "select a.prescriber_id_num from trexone_data.pprescriber_id_del a, "
                    + "trexone_data.ESV_DELTA_HISTORY b  "
                    + " where  b.is_current = 'Y' and a.delta_id = b.delta_id and a.facility_num = ?";
        }

        @Override
        protected String getDeleteStatement()
        {
            // One delete per selected id number, bound from column 1.
            return "delete from trexone_data.pprescriber_id where prescriber_id_num = ?";
        }

        @Override
        protected String[] getDMLStatements()
        {
            return null;
        }

        /**
         * Reads the single id number column and returns 2.
         */
        @Override
        protected int processRow(ArrayList parameters, ResultSet rs)
        throws Exception
        {
            // Add parameters to the arraylist
            // result set 1 begin index
            int index = 1;
            parameters.add(DBInterface.getLongTypeParam(rs, index++));
            // Return the updated index.
            return index;
        }
    }
    
    /**
     * Deletes id rows of type 12 or DP for each prescriber/address pair found in the address
     * delete log for the current delta.
     */
    private class DeletePrescriberIdThoseLinkedToPrescriberAddress extends HMSPrescriberTable
    {
        @Override
        protected String getMergeStatement()
        {
            return null;
        }

        @Override
        protected String getSelectStatement()
        {
            // Selects from the address delete log rather than the address table, so it still finds
            // pairs after the addresses are deleted in the next pass.
            return "select a.prescriber_num, a.prescriber_address_num from trexone_data.pprescriber_address_del a, "
                    + "trexone_data.ESV_DELTA_HISTORY b  "
                    + " where  b.is_current = 'Y' and a.delta_id = b.delta_id and a.facility_num = ?";
        }

        @Override
        protected String getDeleteStatement()
        {
            // Parameter 1 is the prescriber number and 2 the address number, matching the select
            // column order.
            return "delete from trexone_data.pprescriber_id where "
            + " id_type in ('12','DP') and prescriber_num = ? and "
            + " prescriber_address_num =? ";
        }

        @Override
        protected String[] getDMLStatements()
        {
            return null;
        }

        @Override
        protected int processRow(ArrayList parameters, ResultSet rs)
        throws Exception
        {
            // Add parameters to the arraylist
            // result set 1 begin index
            int index = 1;
            // Prescriber number first, then address number, as the two delete placeholders expect;
            // returns 3.
            parameters.add(DBInterface.getLongTypeParam(rs, index++));
            parameters.add(DBInterface.getLongTypeParam(rs, index++));
            // Return the updated index.
            return index;
        }
    }
    
    /**
     * Deletes prescriber addresses listed in the address delete log for the current delta; it runs
     * after the linked id rows are removed.
     */
    private class BulkPrescriberAddressDeleteTable extends HMSPrescriberTable
    {
        @Override
        protected String getMergeStatement()
        {
            return null;
        }

        @Override
        protected String getSelectStatement()
        {
            // Same log and current-delta filter as the linked id delete, but only the address
            // number is needed here.
            return "select a.prescriber_address_num from trexone_data.pprescriber_address_del a, "
                    + "trexone_data.ESV_DELTA_HISTORY b  "
                    + " where  b.is_current = 'Y' and a.delta_id = b.delta_id and a.facility_num = ?";
        }

        @Override
        protected String getDeleteStatement()
        {
            // One delete per logged address number.
            return "delete from trexone_data.pprescriber_address where"
            + " prescriber_address_num = ?";
        }

        @Override
        protected String[] getDMLStatements()
        {
            return null;
        }

        @Override
        protected int processRow(ArrayList parameters, ResultSet rs)
        throws Exception
        {
            // Add parameters to the arraylist
            // result set 1 begin index
            int index = 1;
            parameters.add(DBInterface.getLongTypeParam(rs, index++));
            // Return the updated index.
            return index;
        }
    }

    /**
     * Removes duplicate type 12 id rows across the whole table, keeping the first row per
     * prescriber/address pair.
     */
    private class DuplicateDEADeleteTable extends HMSPrescriberTable
    {
        @Override
        protected String getDeleteStatement()
        {
            // Ranks type 12 rows per prescriber and address by source code, then status, then
            // descending id number, and deletes every rank above 1; e.g. rows (A, id 10), (A, id
            // 7), (B, id 5) with equal status rank 1, 2, 3, so ids 7 and 5 are deleted; rows tied
            // for first all share rank 1 and are kept.
            return "delete from trexone_data.pprescriber_id where prescriber_id_num in (  "
                    + "select prescriber_id_num from (  "
                    + "select prescriber_id_num,  "
                    + "rank() over (partition by prescriber_num, prescriber_address_num order by source_code, status, prescriber_id_num desc) rank  "
                    + "from trexone_data.pprescriber_id where id_type='12') where rank > 1)";
        }

        @Override
        protected String getSelectStatement()
        {
            // A null select makes processAffinityForDelete run the delete once with no parameters,
            // so no facility filter applies.
            return null;
        }

        @Override
        protected String getMergeStatement()
        {
            return null;
        }

        @Override
        protected String[] getDMLStatements()
        {
            return null;
        }

        /**
         * Adds no parameters and returns the start index 1; with no select there are no rows to
         * read.
         */
        @Override
        protected int processRow(ArrayList parameters, ResultSet rs)
        throws Exception
        {
            int index = 1;
            return index;
        }
    }
    
    /**
     * Supplies the merge log select and the five per-row statements used by
     * processTransactionUnitsPrescriberAddressMerge.
     */
    private class HMSPrescriberAddressMerge extends HMSPrescriberTable
    {
        /**
         * Parameters: prescriber number, then non-surviving address number.
         */
        private static final String PRESCRIBER_ID_DELETE = "DELETE TREXONE_DATA.PPRESCRIBER_ID WHERE PRESCRIBER_NUM = ? AND PRESCRIBER_ADDRESS_NUM = ? ";
        /**
         * Parameters: surviving address number, then non-surviving address number.
         */
        private static final String PRESCRIBER_ADDRESS_MAP_UPDATE = "UPDATE TREXONE_DATA.PPRESCRIBER_ADDRESS_MAP SET PRESCRIBER_ADDRESS_NUM_OUT = ? WHERE PRESCRIBER_ADDRESS_NUM_OUT = ?";
        private static final String PRESCRIBER_ADDRESS_DELETE = "DELETE TREXONE_DATA.PPRESCRIBER_ADDRESS WHERE PRESCRIBER_ADDRESS_NUM = ? ";
        /**
         * Removes schedules through their links owned by the non-surviving address, so it must run
         * before the link delete.
         */
        private static final String PRESCRIBER_ADDRESS_SCHEDULE_DELETE = " DELETE FROM TREXONE_DATA.SCHEDULE WHERE SCHEDULE_LINK_NUM IN "
                                                          +"(SELECT SCHEDULE_LINK_NUM FROM TREXONE_DATA.SCHEDULE_LINK WHERE OWNER = ? ) ";
        
        private static final String PRESCRIBER_ADDRESS_SCHEDULE_LINK_DELETE = " DELETE FROM TREXONE_DATA.SCHEDULE_LINK WHERE OWNER = ?";
        
        /**
         * Skips self-merges, rows with an error message and prescribers not linked to the
         * facility, and orders by log datestamp so merges are applied in the order they were
         * logged.
         */
        private static final String PRESCRIBER_ADDRESS_SELECT = "SELECT pml.prescriber_num, pml.surviour_address_num, pml.non_surviour_address_num "
                                                               +" FROM trexone_data.esv_prescriber_addr_merge_log  pml INNER JOIN trexone_data.pprescriber_facility pf" 
                                                               +" ON (pml.prescriber_num = pf.prescriber_num) "
                                                               +" WHERE pml.surviour_address_num <> pml.non_surviour_address_num AND pf.facility_num = ? AND pml.delta_id = ? AND error_msg IS NULL "
                                                               +" ORDER BY pml.datestamp ";

        @Override
        protected String getDeleteStatement()
        {
            return null;
        }

        @Override
        protected String getSelectStatement()
        {
            return PRESCRIBER_ADDRESS_SELECT;
        }

        @Override
        protected String getMergeStatement()
        {
            return null;
        }

        @Override
        protected String[] getDMLStatements()
        {
            // Array positions 0 to 4 are the indexes the merge method reads, so reordering here
            // changes which parameters each statement receives.
            return new String[]{PRESCRIBER_ID_DELETE, PRESCRIBER_ADDRESS_MAP_UPDATE, PRESCRIBER_ADDRESS_DELETE, PRESCRIBER_ADDRESS_SCHEDULE_DELETE, PRESCRIBER_ADDRESS_SCHEDULE_LINK_DELETE};
        }

        /**
         * Adds no parameters and returns 1; the merge method binds result columns itself through
         * the statement builder.
         */
        @Override
        protected int processRow(ArrayList parameters, ResultSet rs)
                throws Exception
        {
            int index = 1;
            return index;
        }
    }
}
