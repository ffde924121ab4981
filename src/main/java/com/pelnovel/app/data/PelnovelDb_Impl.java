/*
 * Concrete PelnovelDb that supplies the database file, the list of tracked tables, an empty set of
 * automatic migrations and one cached instance per DAO. j builds the opener for "pelnovel.db" from
 * the supplied config and an OpenDelegate bound to this object, and i passes sixteen table names
 * to m_2. Each of the fourteen getters creates its DAO on the first call under a lock on this
 * object and stores it in a volatile field, so later calls return the same instance without
 * locking. Most DAOs take the database in their constructor, but AttachmentDao, TaskListDao and
 * AgentProposalDao are wired field by field with numbered adapters before being published.
 */
package com.pelnovel.app.data;

import D.l_2;

import G2.p_2;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import schema.OpenDelegate;

import storage.AgentOperationDao;
import storage.AgentProposalDao;
import storage.AttachmentDao;
import storage.CategoryDao;
import storage.ChatMessageDao;
import storage.ConflictLogDao;
import storage.DeletionOrUpdateAdapter;
import storage.DiaryDao;
import storage.EventSeriesDao;
import storage.InsertionAdapter;
import storage.NoteDao;
import storage.ReminderDao;
import storage.StampDao;
import storage.TaskDao;
import storage.TaskListDao;
import storage.TemplateDao;

import t1.m_2;

import x1.a_2;

import y1.g_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PelnovelDb_Impl extends PelnovelDb {
    // Each DAO field starts null and is written only inside synchronized(this) in its getter.
    // Because the field is volatile, the getter's unlocked first check sees a fully built DAO when
    // another thread has published it.
    public volatile StampDao _stampDao;

    public volatile ChatMessageDao _chatMessageDao;

    public volatile NoteDao _noteDao;

    public volatile DiaryDao _diaryDao;

    public volatile TaskDao _taskDao;

    public volatile TaskListDao _taskListDao;

    public volatile EventSeriesDao _eventSeriesDao;

    public volatile ReminderDao _reminderDao;

    public volatile CategoryDao _categoryDao;

    public volatile TemplateDao _templateDao;

    public volatile ConflictLogDao _conflictLogDao;

    public volatile AttachmentDao _attachmentDao;

    public volatile AgentProposalDao _agentProposalDao;

    public volatile AgentOperationDao _agentOperationDao;

    @Override
    public final a_2 j(p_2 config) {
        // OpenDelegate is bound to this database and paired with config in l_2; that object is the
        // third argument to g_2.
        l_2 _openCallback = new l_2(config, new OpenDelegate(4, this));
        // config.b must hold a Context; any other type makes this cast throw ClassCastException.
        Context context = (Context) config.b;
        // The database file name is fixed as "pelnovel.db" and is opened in the context taken from
        // config.
        return new g_2(context, "pelnovel.db", _openCallback);
    }

    @Override
    public final m_2 i() {
        // The sixteen names are passed as spelled: twelve are in snake_case and four (Attachment,
        // ChatMessage, AgentProposal, AgentOperation) are capitalised. Both maps passed with them
        // are empty.
        final Map<String, String> tablesInvolved = new HashMap<>(0);
        final Map<String, Set<String>> tablesPerViewInvolved = new HashMap<>(0);
        return new m_2(this, tablesInvolved, tablesPerViewInvolved, "category", "event_series", "event_exception", "reminder", "task_list", "task", "note_list", "note", "diary", "stamp", "template", "conflict_log", "Attachment", "ChatMessage", "AgentProposal", "AgentOperation");
    }

    @Override
    public final List m(LinkedHashMap autoMigrationSpecs) {
        // The autoMigrationSpecs argument is not read; a new empty list is returned on every call,
        // matching the empty set from o.
        return new ArrayList<>();
    }

    @Override
    public final Set o() {
        final Set _autoMigrationSpecsSet = new HashSet<>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public final Map p() {
        // Each of the fourteen DAO classes maps to an empty list, one entry per getter below;
        // since this is a HashMap, insertion order carries no meaning.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        _typeConvertersMap.put(EventSeriesDao.class, Collections.emptyList());
        _typeConvertersMap.put(ReminderDao.class, Collections.emptyList());
        _typeConvertersMap.put(TaskDao.class, Collections.emptyList());
        _typeConvertersMap.put(NoteDao.class, Collections.emptyList());
        _typeConvertersMap.put(DiaryDao.class, Collections.emptyList());
        _typeConvertersMap.put(CategoryDao.class, Collections.emptyList());
        _typeConvertersMap.put(StampDao.class, Collections.emptyList());
        _typeConvertersMap.put(TemplateDao.class, Collections.emptyList());
        _typeConvertersMap.put(ConflictLogDao.class, Collections.emptyList());
        _typeConvertersMap.put(AttachmentDao.class, Collections.emptyList());
        _typeConvertersMap.put(ChatMessageDao.class, Collections.emptyList());
        _typeConvertersMap.put(AgentProposalDao.class, Collections.emptyList());
        _typeConvertersMap.put(AgentOperationDao.class, Collections.emptyList());
        _typeConvertersMap.put(TaskListDao.class, Collections.emptyList());
        return _typeConvertersMap;
    }

    @Override
    public ConflictLogDao getConflictLogDao() {
        // Fast path: once the field is set, it is returned without locking. The second null check
        // inside the lock stops two threads that both saw null from each building a DAO. The lock
        // is this database object, which every getter here shares.
        if (this._conflictLogDao != null) {
            return this._conflictLogDao;
        } else {
            synchronized(this) {
                if(this._conflictLogDao == null) {
                    // ConflictLogDao, like most DAOs here, receives only the database and sets
                    // itself up in its constructor.
                    this._conflictLogDao = new ConflictLogDao(this);
                }
                return this._conflictLogDao;
            }
        }
    }

    @Override
    public NoteDao getNoteDao() {
        if (this._noteDao != null) {
            return this._noteDao;
        } else {
            synchronized(this) {
                if(this._noteDao == null) {
                    this._noteDao = new NoteDao(this);
                }
                return this._noteDao;
            }
        }
    }

    @Override
    public DiaryDao getDiaryDao() {
        if (this._diaryDao != null) {
            return this._diaryDao;
        } else {
            synchronized(this) {
                if(this._diaryDao == null) {
                    this._diaryDao = new DiaryDao(this);
                }
                return this._diaryDao;
            }
        }
    }

    @Override
    public StampDao getStampDao() {
        if (this._stampDao != null) {
            return this._stampDao;
        } else {
            synchronized(this) {
                if(this._stampDao == null) {
                    this._stampDao = new StampDao(this);
                }
                return this._stampDao;
            }
        }
    }

    @Override
    public TemplateDao getTemplateDao() {
        if (this._templateDao != null) {
            return this._templateDao;
        } else {
            synchronized(this) {
                if(this._templateDao == null) {
                    this._templateDao = new TemplateDao(this);
                }
                return this._templateDao;
            }
        }
    }

    @Override
    public AttachmentDao getAttachmentDao() {
        if (this._attachmentDao != null) {
            return this._attachmentDao;
        } else {
            synchronized(this) {
                if(this._attachmentDao == null) {
                    // AttachmentDao is built with no arguments and filled in before being
                    // published; its insertion adapter is given 5 and its deletion adapter 14.
                    AttachmentDao dao = new AttachmentDao();
                    dao.db = this;
                    dao.insertionAdapter = new InsertionAdapter(this, 5);
                    dao.deletionAdapter = new DeletionOrUpdateAdapter(this, 14);
                    new DeletionOrUpdateAdapter(this, 15);
                    // The field is assigned only after db and the adapters are set, so a thread
                    // reading it through the unlocked path never sees a half-wired DAO.
                    this._attachmentDao = dao;
                }
                return this._attachmentDao;
            }
        }
    }

    @Override
    public TaskDao getTaskDao() {
        if (this._taskDao != null) {
            return this._taskDao;
        } else {
            synchronized(this) {
                if(this._taskDao == null) {
                    this._taskDao = new TaskDao(this);
                }
                return this._taskDao;
            }
        }
    }

    @Override
    public EventSeriesDao getEventSeriesDao() {
        if (this._eventSeriesDao != null) {
            return this._eventSeriesDao;
        } else {
            synchronized(this) {
                if(this._eventSeriesDao == null) {
                    this._eventSeriesDao = new EventSeriesDao(this);
                }
                return this._eventSeriesDao;
            }
        }
    }

    @Override
    public TaskListDao getTaskListDao() {
        if (this._taskListDao != null) {
            return this._taskListDao;
        } else {
            synchronized(this) {
                if(this._taskListDao == null) {
                    // Wired the same way as AttachmentDao, with insertion adapter 0, deletion
                    // adapter 0 and update adapter 1, and the field set last.
                    TaskListDao dao = new TaskListDao();
                    dao.db = this;
                    dao.insertionAdapter = new InsertionAdapter(this, 0);
                    dao.deletionAdapter = new DeletionOrUpdateAdapter(this, 0);
                    dao.updateAdapter = new DeletionOrUpdateAdapter(this, 1);
                    this._taskListDao = dao;
                }
                return this._taskListDao;
            }
        }
    }

    @Override
    public ReminderDao getReminderDao() {
        if (this._reminderDao != null) {
            return this._reminderDao;
        } else {
            synchronized(this) {
                if(this._reminderDao == null) {
                    this._reminderDao = new ReminderDao(this);
                }
                return this._reminderDao;
            }
        }
    }

    @Override
    public CategoryDao getCategoryDao() {
        if (this._categoryDao != null) {
            return this._categoryDao;
        } else {
            synchronized(this) {
                if(this._categoryDao == null) {
                    this._categoryDao = new CategoryDao(this);
                }
                return this._categoryDao;
            }
        }
    }

    @Override
    public AgentOperationDao getAgentOperationDao() {
        if (this._agentOperationDao != null) {
            return this._agentOperationDao;
        } else {
            synchronized(this) {
                if(this._agentOperationDao == null) {
                    this._agentOperationDao = new AgentOperationDao(this);
                }
                return this._agentOperationDao;
            }
        }
    }

    @Override
    public AgentProposalDao getAgentProposalDao() {
        if (this._agentProposalDao != null) {
            return this._agentProposalDao;
        } else {
            synchronized(this) {
                if(this._agentProposalDao == null) {
                    // AgentProposalDao is the one DAO with four adapters: 4 for insertion, then
                    // 11, 12 and 13 for its deletion and two update adapters. As above, the field
                    // is set only after all four are in place.
                    AgentProposalDao dao = new AgentProposalDao(0);
                    dao.db = this;
                    dao.insertionAdapter = new InsertionAdapter(this, 4);
                    dao.deletionAdapter = new DeletionOrUpdateAdapter(this, 11);
                    dao.updateAdapter = new DeletionOrUpdateAdapter(this, 12);
                    dao.secondUpdateAdapter = new DeletionOrUpdateAdapter(this, 13);
                    this._agentProposalDao = dao;
                }
                return this._agentProposalDao;
            }
        }
    }

    @Override
    public ChatMessageDao getChatMessageDao() {
        if (this._chatMessageDao != null) {
            return this._chatMessageDao;
        } else {
            synchronized(this) {
                if(this._chatMessageDao == null) {
                    // ChatMessageDao takes the database in its constructor; later calls return
                    // this same instance from the unlocked check.
                    this._chatMessageDao = new ChatMessageDao(this);
                }
                return this._chatMessageDao;
            }
        }
    }
}
